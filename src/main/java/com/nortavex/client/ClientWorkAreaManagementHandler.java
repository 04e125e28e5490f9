/*
 * Applies a work-area list from the server to the client overlay and the management screen. It
 * picks the selected area from the open screen's selection, overridden by a pending preferred id
 * when a manager open was requested and that id is in the packet. It falls back to the last listed
 * area, or 0 if there are none. Then it refreshes the overlay, clears the target preview, and
 * opens or rebuilds the screen only if one is open or an open was requested.
 */
package com.nortavex.client;

import com.nortavex.client.screen.WorkAreaManagementScreen;
import com.nortavex.client.workarea.ClientWorkAreaOverlay;
import com.nortavex.client.workarea.ClientWorkAreaTarget;
import com.nortavex.network.WorkAreaDataPacket;

import net.minecraft.client.Minecraft;

public final class ClientWorkAreaManagementHandler {
    private ClientWorkAreaManagementHandler() {
    }

    public static void handle(WorkAreaDataPacket packet) {
        Minecraft minecraft = Minecraft.m_91087_();
        int selectedAreaId = minecraft.f_91080_ instanceof WorkAreaManagementScreen current
                ? current.getSelectedAreaId()
                : 0;
        // Both pending values are read on every packet, before any check, even when no screen will
        // open.
        boolean managerRequested = ClientWorkAreaTarget.consumeManagerOpenRequest();
        int preferredAreaId = ClientWorkAreaTarget.consumePreferredManagerAreaId();
        // The preferred id wins only if the packet actually contains it; otherwise the earlier
        // selection stands.
        if (managerRequested && preferredAreaId > 0) {
            for (WorkAreaDataPacket.AreaEntry area : packet.areas()) {
                if (area.id() == preferredAreaId) {
                    selectedAreaId = preferredAreaId;
                    break;
                }
            }
        }

        boolean selectedStillExists = false;
        for (WorkAreaDataPacket.AreaEntry area : packet.areas()) {
            if (area.id() == selectedAreaId) {
                selectedStillExists = true;
                break;
            }
        }
        // E.g. ids [3, 7, 9] with selection 5 picks 9; an empty list gives 0.
        if (!selectedStillExists) {
            selectedAreaId = packet.areas().isEmpty() ? 0
                    : packet.areas().get(packet.areas().size() - 1).id();
        }

        ClientWorkAreaOverlay.setAreas(packet.areas(), selectedAreaId);
        ClientWorkAreaOverlay.setTargetPreview(null);

        if (minecraft.f_91080_ instanceof WorkAreaManagementScreen || managerRequested) {
            // Replaces any open screen with a new one built from the fresh packet, carrying the
            // chosen selection over.
            minecraft.m_91152_(new WorkAreaManagementScreen(packet, selectedAreaId));
        }
    }
}
