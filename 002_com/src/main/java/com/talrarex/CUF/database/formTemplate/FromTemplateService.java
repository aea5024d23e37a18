/*
 * Manages form templates through Hibernate, each public method running its work in one transaction
 * via inTransaction. byKey finds a template by its five-part key and clearDefault resets the
 * default flag. save and setDefault call clearDefault before marking one template, which keeps at
 * most one default per user, process and category. Objects loaded in a transaction are managed, so
 * setter calls inside the lambda are written at commit without an explicit update.
 */
package com.talrarex.CUF.database.formTemplate;

import com.valdador.pwfl.util.SpringContext;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Stores users' form templates. A template is one per user, process, activity, category and
 * name; a user has at most one default template per process and category.
 */
public class FromTemplateService {

	/**
	 * Saves the template, replacing the data of one with the same key; a default template takes
	 * the default over from the user's others.
	 */
	public void save(final FormTemplate template) throws FormTemplateException {
		// Checked before any transaction is opened, so a rejected template touches no data.
		if (StringUtils.isBlank(template.getTemplateName())) {
			throw new FormTemplateException("Szablon musi mieć nazwę");
		}
		if (StringUtils.isBlank(template.getUserId())) {
			throw new FormTemplateException("Szablon musi mieć właściciela");
		}
		inTransaction(session -> {
			// Loaded before clearDefault runs. The bulk update does not refresh this object, which
			// is why its flag is set again from the template below.
			FormTemplate stored = (FormTemplate) byKey(session, template.getActivityDefId(), template.getProcessDefId(),
					template.getUserId(), template.getCategory(), template.getTemplateName()).uniqueResult();
			// Runs before the insert or copy, so the new default is the only one left; a
			// non-default save leaves the other templates as they are.
			if (Boolean.TRUE.equals(template.getDefault())) {
				clearDefault(session, template.getProcessDefId(), template.getUserId(), template.getCategory());
			}
			if (stored == null) {
				// Only a new key inserts a row, and Hibernate assigns the generated id to the
				// template passed in.
				session.save(template);
			} else {
				// Only data, version and default flag are copied, because the other fields form
				// the key that matched. Changing the stored object is enough; the change is
				// flushed at commit.
				stored.setData(template.getData());
				stored.setVersion(template.getVersion());
				stored.setDefault(template.getDefault());
			}
			return null;
		});
	}

	/**
	 * Makes the named template the owner's default for its process and category.
	 */
	public void setDefault(final String activityDefId, final String processDefId, final String owner, final String category,
			final String name) throws FormTemplateException {
		// The lambda reports whether the key matched, so the exception is thrown after the
		// transaction, which changed nothing in that case.
		Boolean found = inTransaction(session -> {
			FormTemplate template = (FormTemplate) byKey(session, activityDefId, processDefId, owner, category, name).uniqueResult();
			if (template == null) {
				return false;
			}
			// Clears every default of the owner for this process and category, across all
			// activities, before setting this one.
			clearDefault(session, processDefId, owner, category);
			template.setDefault(true);
			return true;
		});
		if (!found) {
			throw new FormTemplateException("Szablon " + name + " nie istnieje");
		}
	}

	public FormTemplate get(final String activityDefId, final String processDefId, final String user, final String category,
			final String name) {
		return inTransaction(session -> (FormTemplate) byKey(session, activityDefId, processDefId, user, category, name).uniqueResult());
	}

	/**
	 * The user's default template for the process and category, or null.
	 */
	public FormTemplate getDefault(final String processDefId, final String user, final String category) {
		// Unlike byKey, activity plays no part here. setMaxResults(1) keeps uniqueResult from
		// throwing if several rows are still marked default.
		return inTransaction(session -> (FormTemplate) session.createCriteria(FormTemplate.class)
				.add(Restrictions.eq("processDefId", processDefId)).add(Restrictions.eq("userId", user))
				.add(category == null ? Restrictions.isNull("category") : Restrictions.eq("category", category))
				.add(Restrictions.eq("isDefault", true)).setMaxResults(1).uniqueResult());
	}

	/**
	 * Deletes the template with the key of the one given (nothing when there is none).
	 */
	public void delete(final FormTemplate template) {
		inTransaction(session -> {
			// list() rather than uniqueResult, so every row with the key is deleted, even
			// duplicates.
			for (Object stored : byKey(session, template.getActivityDefId(), template.getProcessDefId(), template.getUserId(),
					template.getCategory(), template.getTemplateName()).list()) {
				session.delete(stored);
			}
			return null;
		});
	}

	/**
	 * The templates matching every criterion given (a null criterion matches all), by name.
	 */
	@SuppressWarnings("unchecked")
	public List<FormTemplate> findByAny(final String process, final String activity, final String user, final String category) {
		// Here a null argument drops the filter. A null category therefore returns all categories,
		// unlike byKey, where null means IS NULL.
		return inTransaction(session -> {
			Criteria criteria = session.createCriteria(FormTemplate.class);
			if (process != null) {
				criteria.add(Restrictions.eq("processDefId", process));
			}
			if (activity != null) {
				criteria.add(Restrictions.eq("activityDefId", activity));
			}
			if (user != null) {
				criteria.add(Restrictions.eq("userId", user));
			}
			if (category != null) {
				criteria.add(Restrictions.eq("category", category));
			}
			return (List<FormTemplate>) criteria.addOrder(Order.asc("templateName")).list();
		});
	}

	private static Criteria byKey(Session session, String activityDefId, String processDefId, String user, String category,
			String name) {
		// Activity and category turn null into IS NULL because SQL equality never matches NULL;
		// process, user and name are always compared with equality.
		return session.createCriteria(FormTemplate.class)
				.add(activityDefId == null ? Restrictions.isNull("activityDefId") : Restrictions.eq("activityDefId", activityDefId))
				.add(Restrictions.eq("processDefId", processDefId)).add(Restrictions.eq("userId", user))
				.add(category == null ? Restrictions.isNull("category") : Restrictions.eq("category", category))
				.add(Restrictions.eq("templateName", name));
	}

	/**
	 * A bulk HQL update that sets isDefault to false for every matching row, across all
	 * activities. The category clause and its parameter map both switch on null, so no unused
	 * :category parameter is bound.
	 */
	private static void clearDefault(Session session, String processDefId, String user, String category) {
		session.createQuery("UPDATE FormTemplate t SET t.isDefault = false WHERE t.processDefId = :process AND t.userId = :user"
				+ (category == null ? " AND t.category IS NULL" : " AND t.category = :category"))
				.setParameter("process", processDefId).setParameter("user", user)
				.setProperties(category == null ? new java.util.HashMap<String, Object>() : java.util.Collections.singletonMap("category", category))
				.executeUpdate();
	}

	/**
	 * Lets each public method pass a lambda that returns its result from inside the transaction.
	 */
	private interface Work<T> {
		T run(Session session);
	}

	/**
	 * Looks up the SessionFactory and the transaction manager from the Spring context on every
	 * call. It runs the work through a TransactionTemplate, which commits when the work returns
	 * and rolls back on a runtime exception. getCurrentSession gives the session bound to that
	 * transaction.
	 */
	private static <T> T inTransaction(final Work<T> work) {
		final SessionFactory sessionFactory = SpringContext.getBean(SessionFactory.class);
		return new TransactionTemplate(SpringContext.getBean(PlatformTransactionManager.class))
				.execute((TransactionCallback<T>) status -> work.run(sessionFactory.getCurrentSession()));
	}
}
