/*
 * Mutable static settings: operator number, server addresses, the Auth, Bina and statistics
 * endpoint URLs, last known coordinates and the local start page name.
 */
package com.fenvoza.library.fonito;

//======================================================================================================
// Configuração de Desenvolvimento
//------------------------------------------------------------------------------------------------------

public class Configuracao {

    //==================================================================================================
    // Aplicações - Operadoras
    //--------------------------------------------------------------------------------------------------
    public static int Operadora = 15;

    //==================================================================================================
    // Endereço dos servidores
    //--------------------------------------------------------------------------------------------------
    public static String ServerAddress1 = "http://service-host.example";
    /**
     * The second address and the active server both start equal to the first.
     */
    public static String ServerAddress2 = Configuracao.ServerAddress1;
    public static String ActiveServer = Configuracao.ServerAddress1;

    public static String ServerApp = "/Apps4";
    /**
     * These URLs are concatenated once when the class initialises, so assigning ActiveServer
     * later, as Interface.getServer does, leaves them pointing at the original server; e.g. they
     * keep ServerAddress1 plus /Apps4 even after a switch.
     */
    public static String AuthService = Configuracao.ActiveServer + Configuracao.ServerApp + "/Auth.aspx";
    public static String BinaService = Configuracao.ActiveServer + Configuracao.ServerApp + "/Bina.aspx";
    public static String StatisticService = Configuracao.ActiveServer + Configuracao.ServerApp + "/Estatisticas.aspx";

    //==================================================================================================
    // GPS
    //--------------------------------------------------------------------------------------------------

    public static Double Latitude = 0.0;
    /**
     * Coordinates stay 0.0 until Interface.getGPS finds a cached GPS fix.
     */
    public static Double Longitude = 0.0;
    public static String MainLocalPage = "page.html";
}
