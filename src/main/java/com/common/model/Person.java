/*
 * Holds a logged-in person's identity, installation, client type and chain info, filled from the
 * login JSON through fromJson; the getters return the fields as read. The nested ClientType always
 * exists, so getClientType never returns null, and its id stays 0 until TipoCliente is read.
 */
package com.common.model;

import org.json.JSONObject;

/**
 * Logged-in person, filled through fromJson. Only keys that are present and non-null overwrite
 * fields.
 */
public class Person {
    private int id;
    private String email;
    private String nif;
    private String nick;
    private String login;
    /**
     * Created up front so that fromJson can set its id directly and getClientType().getId() works
     * before any JSON is read.
     */
    private ClientType clientType = new ClientType();
    /**
     * Installation the person belongs to; -1 when the JSON gives none.
     */
    public int installationId = -1;
    /**
     * JSON text with the chain's URL_DarDeAlta and URL_RecordarCotnraseña, read by
     * AppSession.loadRegistrationUrls. Null when the person has no chain.
     */
    public String chainInfo;

    /**
     * Client type of the person; prices and bookable activities depend on its id.
     */
    public static class ClientType {
        private int id;

        public int getId() {
            return id;
        }
    }

    /**
     * Can be called more than once: a later call overwrites only the keys it has, so missing keys
     * keep their earlier values.
     */
    public void fromJson(JSONObject j)
    {
        // Any exception stops parsing at that key and keeps the fields already set.
        try {
            // For example, with Email present but IDPersona "abc", getInt throws first, so email
            // and every later field stay unset.
            if (!j.isNull("IDPersona"))
                this.id = j.getInt("IDPersona");

            if (!j.isNull("Email"))
                this.email = j.getString("Email");

            if (!j.isNull("NIF"))
                this.nif = j.getString("NIF");

            if (!j.isNull("Nick"))
                this.nick = j.getString("Nick");

            if (!j.isNull("Login"))
                this.login = j.getString("Login");

            if (!j.isNull("IDInstalacion"))
                this.installationId = j.getInt("IDInstalacion");

            // Needs TipoCliente to be an object holding IDTipoCliente. Otherwise the exception
            // ends parsing, and chainInfo is left as it was.
            if (!j.isNull("TipoCliente"))
                this.clientType.id = j.getJSONObject("TipoCliente").getInt("IDTipoCliente");

            // Accepted as an object or as text holding one.
            if (!j.isNull("InfoCadena"))
                this.chainInfo = j.get("InfoCadena").toString();
        } catch (Exception e) {

        }
    }

    public int getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public String getNif() {
        return nif;
    }

    public String getNick() {
        return nick;
    }

    public String getLogin() {
        return login;
    }

    public ClientType getClientType() {
        return clientType;
    }
}
