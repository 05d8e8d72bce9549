/*
 * Holds one sidebar entry: a display name, a kind string that SidebarAdapter treats as "header" or
 * "row", and resource ids for the normal icon, the selected icon and the selected background
 * colour. A zero id means unset.
 */
package com.dralara.arpera.sidebar;

/**
 * <p/>
 * Class SidebarItem
 * <p/>
 * Utilidades para el Adaptador del SideMenu del APP
 */

public class SidebarItem {

    private String sType, sName;
    private int rIcon, rIconSelected, rBackground;

    public SidebarItem(String itm, String type, int resIcon, int resIconSelected, int resBkg) {
        sName = itm;
        sType = type;
        rIcon = resIcon;
        rIconSelected = resIconSelected;
        rBackground = resBkg;
    }

    /**
     * Empty name and type, with all ids zero, so the adapter draws no icon for it.
     */
    public SidebarItem() {
        sName = "";
        sType = "";
        rIcon = 0;
        rIconSelected = 0;
        rBackground = 0;
    }

    public String getName() {
        return sName;
    }

    public String getType() {
        return sType;
    }

    public int getResourceIcon() {
        return rIcon;
    }

    public int getSelectedResourceIcon() {
        return rIconSelected;
    }

    /**
     * Returns a colour resource id, not a colour value; SidebarAdapter resolves it through
     * Resources.getColor.
     */
    public int getBackgroundColor() {
        return rBackground;
    }

    public void setName(String name) {
        sName = name;
    }

    public void setType(String type) {
        sType = type;
    }

    public void setResourceIcon(int rid) {
        rIcon = rid;
    }

    public void setSelectedResourceIcon(int rid) {
        rIconSelected = rid;
    }

    public void setBackgroundColor(int bkgId) {
        rBackground = bkgId;
    }
}
