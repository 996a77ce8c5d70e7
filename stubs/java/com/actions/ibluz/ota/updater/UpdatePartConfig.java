/*
 * Stand-in for the Actions "Bluz" SDK (com.actions.ibluz), a vendor OTA SDK that no registry
 * serves: the partition configuration (assets/OTA.xml). The stand-in reads the
 * attributes of its root element: "module" (the module number the firmware is for, the normal
 * partition when absent) and "version".
 */
package com.actions.ibluz.ota.updater;

import org.w3c.dom.Element;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

public class UpdatePartConfig {
    static final String NORMAL_PART = "普通分区";
    final String moduleNum;
    final String version;

    public UpdatePartConfig(InputStream in) throws IOException {
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
            moduleNum = root.hasAttribute("module") ? root.getAttribute("module") : NORMAL_PART;
            version = root.getAttribute("version");
        } catch (Exception e) {
            throw new IOException(e);
        }
    }
}
