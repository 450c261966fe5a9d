/*
 * Downloads the aux archives and blocks until they arrive, then calls
 * SetSidUtil.setSetSidExecutable and exits with status 0; it starts no service.
 */
package com.syrorio.sgateway;

import com.syrorio.sgateway.common.SetSidUtil;
import com.jw.AuxConfig;

import utils.progtools.SafeSystem;

public class DummySGService {

    public static void main(String[] args) {

        System.out.println("[Update] Downloading aux archives...");
        AuxConfig.initAuxDownload();
        AuxConfig.blockUntilAuxDownloaded();
        
        SetSidUtil.setSetSidExecutable();
        
        System.out.println("[Update] Exiting now.");

        SafeSystem.exit(0);
        
    }


}
