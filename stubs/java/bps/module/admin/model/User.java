// Stand-in for the platform's admin module (bps.module.admin), which cannot be had here.
package bps.module.admin.model;

import bps.core.model.DBPermanentEntity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CollectionTable;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Table;

/**
 * Platform user: login, name, e-mail and the names of the rights granted.
 */
@Entity
@Table(name = "adm_User")
public class User extends DBPermanentEntity {
    private String login;
    @JsonIgnore
    private String password;
    private String nameLF;
    private String email;
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "adm_User_Rights")
    private List<String> rights = new ArrayList<>();

    public boolean hasRight(String right) {
        return rights.contains(right);
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getNameLF() {
        return nameLF;
    }

    public void setNameLF(String nameLF) {
        this.nameLF = nameLF;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public List<String> getRights() {
        return rights;
    }

    public void setRights(List<String> rights) {
        this.rights = rights;
    }
}
