/*
 * Holds fixed lists of resource names as package-private static arrays with no methods; because
 * arrays are mutable, any class in the package can change their entries.
 */
package com.alralia.session;

public class ResourceNames {

    /**
     * After Logo.png the images come in Background and Src pairs, one pair per screen, from
     * Inicial through Partidos.
     */
    static String[] imageFiles = new String[]
        {
             "Logo.png"
            ,"InicialBackground.png"
            ,"InicialSrc.png"
            ,"MenuCenterBackground.png"
            ,"MenuCenterSrc.png"
            ,"MiCuentaBackground.png"
            ,"MiCuentaSrc.png"
            ,"ClasesColectivasBackground.png"
            ,"ClasesColectivasSrc.png"
            ,"AccesosBackground.png"
            ,"AccesosSrc.png"
            ,"ReservasBackground.png"
            ,"ReservasSrc.png"
            ,"PagosBackground.png"
            ,"PagosSrc.png"
            ,"CreditoBackground.png"
            ,"CreditoSrc.png"
            ,"BonosBackground.png"
            , "BonosSrc.png"
            , "PartidosBackground.png"
            , "PartidosSrc.png"
        };


    static String[] jsonFiles = new String[]
            {
                    "MenuCenter.json"
            };

    /**
     * Ten ids numbered 90 to 99 in order.
     */
    static String[] partnerIds = new String[]
            {
                    "Partner90"
                    ,"Partner91"
                    ,"Partner92"
                    ,"Partner93"
                    ,"Partner94"
                    ,"Partner95"
                    ,"Partner96"
                    ,"Partner97"
                    ,"Partner98"
                    ,"Partner99"
            };

    /**
     * Keys carry the prefixes Menu0, Menu1 and Extra, and three Menu0 keys appear again with an
     * _iOS suffix; the later entries do not keep the grouping.
     */
    static String[] menuKeys = new String[]
            {
                    "Menu0_Entrar"
                    ,"Menu0_ActividadesColectivas"
                    ,"Menu0_Cadena"
                    ,"Menu1_Accesos"
                    ,"Menu1_Bonos"
                    ,"Menu1_ClasesColectivas"
                    ,"Menu1_Credito"
                    ,"Menu1_MiCuenta"
                    ,"Menu1_Noticias"
                    ,"Menu1_Pagos"
                    ,"Menu1_Partidos"
                    ,"Menu1_Reservas"
                    ,"Menu1_Servicios"
                    ,"Extra_FlechaIzqda"
                    ,"Extra_FlechaDrcha"
                    ,"Extra_CheckboxEmpty"
                    ,"Extra_CheckboxChecked"
                    ,"Extra_Filtro"
                    ,"Extra_DecoradorReservas"
                    ,"Extra_MarcadorAACC"
                    ,"Menu1_Rutinas"
                    ,"Menu1_PerfilPartidos"
                    ,"Menu1_QR"
                    ,"Menu0_Entrar_iOS"
                    ,"Menu0_ActividadesColectivas_iOS"
                    ,"Menu0_Cadena_iOS"
                    ,"Menu1_Articulos"
                    ,"Menu1_Documentos"
                    ,"Menu1_Aforo"
            };
}
