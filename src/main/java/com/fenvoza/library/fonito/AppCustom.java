package com.fenvoza.library.fonito;

//======================================================================================================
// Parceiros de empresas para assinatura customizadas
//      Colocar os IDs dos parceiros autorizados para assinar custom e o nome do index da app.
//------------------------------------------------------------------------------------------------------

public class AppCustom {
    public int IDPartner = 0;
    public String IndexPage = "";
}
