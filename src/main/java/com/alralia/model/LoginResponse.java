/*
 * Reads the login answer's JSON into the access flag, the server's message and the person, whose
 * own fields Person.fromJson fills.
 */
package com.alralia.model;

import com.common.model.Person;

import org.json.JSONObject;

/**
 * Answer of login/GetPersonaXEmailPassword. A null or unreadable text leaves loginAllowed false,
 * person null and message null.
 */
public class LoginResponse {
    public boolean loginAllowed = false;
    public Person person;
    public String message;

    public LoginResponse(String json) {
        try {
            JSONObject j = new JSONObject(json);

            if (!j.isNull("AccesoPermitido"))
                this.loginAllowed = j.getBoolean("AccesoPermitido");

            if (!j.isNull("Mensaje"))
                this.message = j.getString("Mensaje");

            // The Person is created before getJSONObject runs. So a Persona value that is not an
            // object leaves person non-null but with every field at its default.
            if (!j.isNull("Persona")) {
                this.person = new Person();
                this.person.fromJson(j.getJSONObject("Persona"));
            }
        } catch (Exception e) {

        }
    }
}
