/*
 * Plain data holder for a client's profile, contact and birth data; it has no methods.
 */
package com.alralia.model;

public class DatosCliente {
    public int idUsuario;
    public String nombre;
    public String apellidos;

    public int idSexo;
    public int idProvincia;
    public int idTipo;
    public String direccion;
    public int codigoPostal;
    public String telefono;
    public String email;

    public boolean activo;
    public String dni;
    public int edad;
    public int idPais;
    public String foto;

    public boolean notificaciones;
    public String token;
    public boolean verificado;

    public int anio;
    public int mes;
    public int dia;
    public int hora;
    public String ciudad;
    public int minutos;

    /**
     * The center and chain ids default to -1 until they are assigned.
     */
    public int idCentro = -1;
    public int idCadena = -1;


}
