/*
 * Employee record that maps to the CS_EX_EMPLOYEE2 table through JPA annotations and serializes
 * through Coherence POF as three indexed fields. readExternal and writeExternal must use the same
 * index for each field. equals and hashCode both cover the id and both names.
 */
package com.pelvofen.atg.coh.example.model;

import com.tangosol.io.pof.PofReader;
import com.tangosol.io.pof.PofWriter;
import com.tangosol.io.pof.PortableObject;
import com.tangosol.util.Base;

import java.io.IOException;
import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "CS_EX_EMPLOYEE2")
public class Employee2POF implements Serializable, PortableObject {

    private static final long serialVersionUID = 4943612673242238866L;

    /**
     * POF property indexes shared by readExternal and writeExternal. Data written under one set of
     * indexes reads back into the wrong fields under another.
     */
    public static final int ID = 0;
    public static final int LASTNAME = 1;
    public static final int FIRSTNAME = 2;
    /**
     * Primary key of the table row; the example client also uses it as the cache key.
     */
    @Id
    private int id;
    private String firstName;
    private String lastName;

    public int getId() {
        return id;
    }

    public void setId(int empId) {
        this.id = empId;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String fName) {
        this.firstName = fName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lName) {
        this.lastName = lName;
    }

    public String toString() {
        return "EmployeePOF(" + getId() + ": " + getLastName() + ", " + getFirstName() + ")";
    }

    @Override
    public void readExternal(PofReader reader) throws IOException {
        // Reads the fields in the same index order that writeExternal writes them: id, last name,
        // first name.
        id = reader.readInt(ID);
        lastName = reader.readString(LASTNAME);
        firstName = reader.readString(FIRSTNAME);
    }

    @Override
    public void writeExternal(PofWriter writer) throws IOException {
        writer.writeInt(ID, id);
        writer.writeString(LASTNAME, lastName);
        writer.writeString(FIRSTNAME, firstName);
    }

    /**
     * Base.equals lets two null names compare as equal.
     */
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Employee2POF)) {
            return false;
        }
        Employee2POF that = (Employee2POF) obj;
        return (this.getId() == that.getId()) && (Base.equals(this.getLastName(), that.getLastName()))
                && (Base.equals(this.getFirstName(), that.getFirstName()));
    }

    /**
     * XORs the id with the name hashes, counting a null name as 0, so equal objects get equal
     * hashes. For example, id 5 with both names null hashes to 5.
     */
    public int hashCode() {
        int hash = getId() ^ (getLastName() == null ? 0 : getLastName().hashCode())
                ^ (getFirstName() == null ? 0 : getFirstName().hashCode());
        return hash;
    }
}
