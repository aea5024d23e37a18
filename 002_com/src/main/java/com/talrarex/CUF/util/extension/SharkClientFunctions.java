package com.talrarex.CUF.util.extension;

import com.talrarex.database.CommentsTable;
import com.talrarex.database.hibernate.HibernateUtil;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.List;
import java.util.Map;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

/**
 * Dostep do danych procesow i zadan z poziomu rozszerzenia.
 */
public class SharkClientFunctions {

	/**
	 * Zmienne zadania (kontekst procesu widziany z zadania).
	 */
	public static Map<String, Object> getActivityContextMap(SharkTransaction trans, String processId, String activityId) {
		return ServiceFactory.getActivityService().getActivityContext(processId, activityId);
	}

	/**
	 * Typ podstawowy zmiennej procesu malymi literami (np. "integer", "float", "date", "string"), lub
	 * null, gdy proces nie ma takiej zmiennej.
	 */
	public static String getVarTypeForVarId(WorkflowProcess wp, String varId) {
		DataField df = wp.getDataField(varId);
		return df == null ? null : df.getDataType().getDataTypes().getBasicType().getType().toLowerCase();
	}

	/**
	 * Komentarze zadania, od najstarszego.
	 */
	@SuppressWarnings("unchecked")
	public static List<CommentsTable> getCommentsFromActivity(String activityId, String processId) {
		Session session = HibernateUtil.getSession();
		try {
			return session.createCriteria(CommentsTable.class)
					.add(Restrictions.eq("activityId", activityId))
					.add(Restrictions.eq("processId", processId))
					.addOrder(Order.asc("commentDate"))
					.addOrder(Order.asc("id"))
					.list();
		} finally {
			session.close();
		}
	}
}
