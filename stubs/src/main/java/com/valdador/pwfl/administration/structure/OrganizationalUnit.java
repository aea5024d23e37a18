/* Stand-in for the workflow platform (see README): an organisational unit, mapped on pm_organizationalunits. */
package com.valdador.pwfl.administration.structure;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

@Entity
@Table(name = "pm_organizationalunits")
public class OrganizationalUnit {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;

    @Column(name = "organizationalunitname")
    private String name;

    @Column(name = "organizationalunitsymbol", nullable = false, unique = true)
    private String symbol;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "higherorganizationalunitid")
    private OrganizationalUnit higherOrganizationalUnit;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "directorpositionid")
    private Position directorPosition;

    /** The units directly below this one. */
    @OneToMany(mappedBy = "higherOrganizationalUnit")
    private Set<OrganizationalUnit> subOus = new HashSet<OrganizationalUnit>();

    protected OrganizationalUnit() {
    }

    public OrganizationalUnit(String name, String symbol) {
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

    public OrganizationalUnit getHigherOrganizationalUnit() {
        return higherOrganizationalUnit;
    }

    public void setHigherOrganizationalUnit(OrganizationalUnit higherOrganizationalUnit) {
        this.higherOrganizationalUnit = higherOrganizationalUnit;
    }

    public Position getDirectorPosition() {
        return directorPosition;
    }

    public void setDirectorPosition(Position directorPosition) {
        this.directorPosition = directorPosition;
    }

    public Set<OrganizationalUnit> getSubOus() {
        return subOus;
    }

    /** Units are the same when their symbols (unique) are. */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof OrganizationalUnit)) {
            return false;
        }
        return getSymbol() != null && getSymbol().equals(((OrganizationalUnit) other).getSymbol());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getSymbol());
    }
}
