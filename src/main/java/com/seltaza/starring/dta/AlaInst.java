/*
 * Carries one adapter instance's name, level, machine, resource version and id; Ala submits it to
 * its thread pool as a Runnable.
 */
package com.seltaza.starring.dta;

public class AlaInst extends BaseInst implements Runnable{
    private String currResVersion;

    public AlaInst(String name, int level,String machName, String currResVersion, int instId) {
        super();
        this.name = name;
        this.level = level;
        this.machName = machName;
        this.currResVersion = currResVersion;
        this.instId = (long)instId;
    }

    @Override
    public void run() {
    }


}
