/*
 * Declares a service flow class constructed from a BaseInst instance.
 */
package com.seltaza.starring.dta;

public class AlaServiceFlow {

    public AlaServiceFlow(BaseInst inst) {
    }

}
