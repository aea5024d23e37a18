/* Stand-in for the workflow platform (see README): a user account, mapped on usertable. */
package com.valdador.pwfl.administration.user;

import com.valdador.pwfl.administration.structure.Position;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

@Entity
@Table(name = "usertable")
public class User {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "objectid")
    private Long id;

    @Column(name = "userid", nullable = false, unique = true)
    private String userName;

    /** The login again, under the name criteria on the platform's users also use. */
    @Column(name = "userid", insertable = false, updatable = false)
    private String userId;

    @Column(name = "password")
    private String password;

    @Column(name = "firstname")
    private String firstName;

    @Column(name = "lastname")
    private String lastName;

    @Column(name = "email")
    private String email;

    @Column(name = "usernumber")
    private String number;

    @Type(type = "numeric_boolean")
    @Column(name = "active", nullable = false)
    private boolean active = true;

    /** The positions the user holds (pm_positions.userid). */
    @OneToMany(mappedBy = "user")
    private Set<Position> positions = new HashSet<Position>();

    @ManyToMany
    @JoinTable(name = "groupuser", joinColumns = @JoinColumn(name = "userid"),
            inverseJoinColumns = @JoinColumn(name = "groupid"))
    private Set<UserGroup> groups = new HashSet<UserGroup>();

    protected User() {
    }

    public User(String userName, String password) {
        this.userName = userName;
        this.password = password;
    }

    public String getUserName() {
        return userName;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    /** First and last name with one space between them; a missing part is left out. */
    public String getFullName() {
        String first = firstName == null ? "" : firstName.trim();
        String last = lastName == null ? "" : lastName.trim();
        return (first + " " + last).trim();
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Set<Position> getPositions() {
        return positions;
    }

    public Set<UserGroup> getGroups() {
        return groups;
    }

    void setPassword(String password) {
        this.password = password;
    }
}
