/* Stand-in for the workflow platform (see README): comments left on activities. */
package com.valdador.pwfl.workflow.process;

import java.util.List;

import org.hibernate.SessionFactory;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class CommentService {

    @Autowired
    private SessionFactory sessionFactory;

    @SuppressWarnings("unchecked")
    public List<Comment> getCommentsForActivity(String activityId) {
        return sessionFactory.getCurrentSession().createCriteria(Comment.class).add(Restrictions.eq("activityId", activityId))
                .addOrder(Order.asc("commentDate")).list();
    }

    @SuppressWarnings("unchecked")
    public List<Comment> getCommentsForProcess(String processId) {
        return sessionFactory.getCurrentSession().createCriteria(Comment.class).add(Restrictions.eq("processId", processId))
                .addOrder(Order.asc("commentDate")).list();
    }

    /** Saves the comment in a transaction of its own: it stays whatever becomes of the caller's transaction. */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void createComment(Comment comment) {
        if (comment.getCommentDate() == null) {
            comment.setTimestamp(System.currentTimeMillis());
        }
        sessionFactory.getCurrentSession().save(comment);
    }
}
