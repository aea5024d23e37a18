/* Stand-in for the workflow platform (see README): a position in the organisational structure, mapped on pm_positions. */
package com.valdador.pwfl.administration.structure;

import com.valdador.pwfl.administration.user.User;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "pm_positions")
public class Position {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;

    @Column(name = "positionname")
    private String name;

    @Column(name = "positionsymbol", nullable = false, unique = true)
    private String symbol;

    /** The holder of the position, if any. */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "userid")
    private User user;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "higherpositionid")
    private Position higherPosition;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "organizationalunitid")
    private OrganizationalUnit organizationalUnit;

    @ManyToMany
    @JoinTable(name = "pm_position_role", joinColumns = @JoinColumn(name = "positionid"),
            inverseJoinColumns = @JoinColumn(name = "roleid"))
    private Set<Role> roles = new HashSet<Role>();

    protected Position() {
    }

    public Position(String name, String symbol) {
        this.name = name;
        this.symbol = symbol;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSymbol() {
        return symbol;
    }

    public User getUser() {
        return user;
    }

    public Position getHigherPosition() {
        return higherPosition;
    }

    public void setHigherPosition(Position higherPosition) {
        this.higherPosition = higherPosition;
    }

    public OrganizationalUnit getOrganizationalUnit() {
        return organizationalUnit;
    }

    public void setOrganizationalUnit(OrganizationalUnit organizationalUnit) {
        this.organizationalUnit = organizationalUnit;
    }

    public Set<Role> getRoles() {
        return roles;
    }

    void setUser(User user) {
        this.user = user;
    }
}
