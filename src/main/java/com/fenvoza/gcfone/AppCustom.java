package com.fenvoza.gcfone;

//======================================================================================================
// Parceiros de empresas para assinatura customizadas
//      Colocar os IDs dos parceiros autorizados para assinar custom e o nome do index da app.
//------------------------------------------------------------------------------------------------------

public class AppCustom extends com.fenvoza.library.fonito.AppCustom {
    public AppCustom() {
        IDPartner = 2;
        IndexPage = "gcfone";
   }
}
