/* Stand-in for the workflow platform (see README): data access for positions. */
package com.valdador.pwfl.administration.structure.dao;

import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.user.dao.EntityDao;

import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PositionDao extends EntityDao<Position> {

    /** Logins of the holders of the positions directly above the positions of the given user. */
    public List<String> findSuperiorUserNames(String userName) {
        return query("select distinct hu.userName from Position p join p.user u join p.higherPosition hp"
                + " join hp.user hu where u.userName = :userName order by hu.userName", "userName", userName);
    }
}
