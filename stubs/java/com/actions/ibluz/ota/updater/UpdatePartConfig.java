/*
 * Stand-in for the Actions "Bluz" SDK (com.actions.ibluz), a vendor OTA SDK that no registry
 * serves: the partition configuration (assets/OTA.xml). The stand-in only checks that it is
 * well-formed XML; its device has one partition layout.
 */
package com.actions.ibluz.ota.updater;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

public class UpdatePartConfig {

    public UpdatePartConfig(InputStream in) throws IOException {
        try {
            DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }
}
