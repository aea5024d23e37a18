/* Stand-in for the workflow platform (see README): data access for users. */
package com.valdador.pwfl.administration.user.dao;

import com.valdador.pwfl.administration.user.User;

import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class UserDao extends EntityDao<User> {

    /** The users holding a position of the unit with the given symbol. */
    public List<User> findByOrganizationalUnit(String symbol) {
        return query("select distinct u from Position p join p.user u join p.organizationalUnit ou"
                + " where ou.symbol = :symbol order by u.userName", "symbol", symbol);
    }
}
