/*
 * Plain data holder for a supplier: an id, a key and a name. It has a no-argument constructor, a
 * constructor that sets all three fields, and a getter and setter for each field.
 */
package com.talrarex.util.extension.P0010;

public class Suppliers {
    
    private Long id; //id
    private String kluczDostawcy; //klucz
    private String nazwaDostawcy; //nazwa

    public Suppliers() {}

    public Suppliers(Long id, String kluczDostawcy, String nazwaDostawcy) {
        this.id = id;
        this.kluczDostawcy = kluczDostawcy;
        this.nazwaDostawcy = nazwaDostawcy;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getKluczDostawcy() {
        return kluczDostawcy;
    }

    public void setKluczDostawcy(String kluczDostawcy) {
        this.kluczDostawcy = kluczDostawcy;
    }

    public String getNazwaDostawcy() {
        return nazwaDostawcy;
    }

    public void setNazwaDostawcy(String nazwaDostawcy) {
        this.nazwaDostawcy = nazwaDostawcy;
    }
    
}
