/*
 * Shows an admin panel for server-synced smoke emitters and builder access, drawn in a fixed 680
 * by 500 virtual space that is scaled and centred on the real screen. Each frame, layout()
 * recomputes every box and button position from that space and a scale factor. Rendering pushes a
 * matrix transform, and every mouse handler maps screen coordinates back through the same Layout
 * before hit-testing. Builder and emitter data are read fresh from ServerBuilderClientNetworking
 * on each draw or click. Only the scroll offsets and the selected builder token and emitter id are
 * kept here, and every action is sent back as a request.
 */
package com.example.mathiasfabric.client;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import com.example.mathiasfabric.client.ServerBuilderClientNetworking.BuilderEntry;
import com.example.mathiasfabric.client.ServerBuilderClientNetworking.EffectSummary;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * Selection is held by value, as a builder token and an emitter id, not by index. Rows therefore
 * stay matched after a sync reorders or shrinks the lists, and a vanished emitter simply
 * deselects.
 */
public final class BuilderAdminScreen extends class_437 {
    /**
     * Colours are packed ARGB ints with alpha in the top byte, so 0xE6 here makes the panel mostly
     * opaque.
     */
    private static final int PANEL_BG = 0xE608080A;
    private static final int CARD_BG = 0x99020408;
    private static final int LIST_BG = 0xAA020204;
    private static final int CARD_BORDER = 0x665F5F5F;
    private static final int ACCENT = 0xFFFFD6A0;
    private static final int SOFT_BLUE = 0xFFB9CAFF;
    /**
     * Every coordinate in Layout is in this virtual space, and the panel always fills it exactly
     * from 0,0.
     */
    private static final int VIRTUAL_W = 680;
    private static final int VIRTUAL_H = 500;
    /**
     * These caps are divided by the client's scale factor in uniformUiScale, so the panel's size
     * in real pixels stays bounded at large scale factors.
     */
    private static final int TARGET_PHYSICAL_W = 1500;
    private static final int TARGET_PHYSICAL_H = 950;

    /**
     * This screen is restored by method_25419 when the panel closes, and it is also handed to
     * BuilderPermissionScreen in place of this screen.
     */
    private final class_437 parent;
    private class_342 playerField;
    private class_4185 permissionsButton;
    private class_4185 teleportButton;
    private class_4185 deleteButton;

    /**
     * Each scroll value is the index of the first visible row. Render clamps it to 0..size-visible
     * every frame, so it self-corrects when a list shrinks.
     */
    private int builderScroll = 0;
    private int effectScroll = 0;
    /**
     * An empty string means no builder is selected. Once set, the token is not cleared by typing
     * in the field.
     */
    private String selectedBuilderKey = "";
    /**
     * -1 means nothing is selected. selectedEffect() resolves this id against the current list on
     * every use.
     */
    private long selectedEffectId = -1;

    public BuilderAdminScreen(class_437 parent) {
        super(class_2561.method_43470("Sintel - Server Control"));
        this.parent = parent;
    }

    /**
     * Builds the widgets at virtual-space positions and asks the server for a fresh admin sync.
     * The name field and the Grant and Revoke buttons exist only when the client is admin and
     * internal builder management is on, so playerField may stay null.
     */
    @Override
    protected void method_25426() {
        method_37067();
        ServerBuilderClientNetworking.requestAdminSync();
        Layout l = layout();

        // Any code touching playerField must null-check it, because this branch is the only place
        // it is assigned.
        if (ServerBuilderClientNetworking.isAdmin() && ServerBuilderClientNetworking.internalBuilderManagementEnabled()) {
            this.playerField = new class_342(this.field_22793, l.builderFieldX, l.builderFieldY, l.builderFieldW, 20, class_2561.method_43470("Player name or UUID"));
            this.playerField.method_47404(class_2561.method_43470("Player name or UUID"));
            this.playerField.method_1880(64);
            method_37063(playerField);
            method_37063(class_4185.method_46430(class_2561.method_43470("Grant"), b -> ServerBuilderClientNetworking.requestAddBuilder(playerField.method_1882().trim()))
                    .method_46434(l.builderGrantX, l.builderButtonY, l.builderButtonW, 20).method_46431());
            method_37063(class_4185.method_46430(class_2561.method_43470("Revoke"), b -> {
                // A selected builder's token takes priority over the typed text. After a row is
                // clicked, Revoke targets that builder even if the field was edited.
                String target = !selectedBuilderKey.isBlank() ? selectedBuilderKey : playerField.method_1882().trim();
                ServerBuilderClientNetworking.requestRemoveBuilder(target);
            }).method_46434(l.builderRevokeX, l.builderButtonY, l.builderButtonW, 20).method_46431());
        }

        // The action lambdas re-resolve the selection when pressed rather than capturing it here,
        // so they act on whatever is selected at click time.
        teleportButton = class_4185.method_46430(class_2561.method_43470("Teleport"), b -> {
            EffectSummary selected = selectedEffect();
            if (selected != null) ServerBuilderClientNetworking.requestTeleport(selected.type(), selected.id());
        }).method_46434(l.teleportX, l.bottomButtonY, l.teleportW, 20).method_46431();
        // This initial flag reflects only whether a selection exists. method_25394 recomputes it
        // each frame and adds the edit check for Delete.
        teleportButton.field_22763 = selectedEffect() != null;
        method_37063(teleportButton);

        deleteButton = class_4185.method_46430(class_2561.method_43470("Delete"), b -> {
            EffectSummary selected = selectedEffect();
            if (selected != null) ServerBuilderClientNetworking.requestDeleteSmoke(selected.id());
        }).method_46434(l.deleteX, l.bottomButtonY, l.deleteW, 20).method_46431();
        deleteButton.field_22763 = selectedEffect() != null;
        method_37063(deleteButton);

        permissionsButton = class_4185.method_46430(class_2561.method_43470("Configuration"), b -> {
            EffectSummary selected = selectedEffect();
            // The new screen receives this screen's parent rather than this screen.
            if (selected != null) class_310.method_1551().method_1507(new BuilderPermissionScreen(parent, selected.type(), selected.id()));
        }).method_46434(l.permissionsX, l.bottomButtonY, l.permissionsW, 20).method_46431();
        permissionsButton.field_22763 = selectedEffect() != null;
        method_37063(permissionsButton);

        // Refresh only sends a sync request. New data shows on the next frame because the lists
        // are re-read on every render.
        method_37063(class_4185.method_46430(class_2561.method_43470("Refresh"), b -> ServerBuilderClientNetworking.requestAdminSync())
                .method_46434(l.refreshX, l.bottomButtonY, l.bottomButtonW, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Back"), b -> method_25419())
                .method_46434(l.backX, l.bottomButtonY, l.bottomButtonW, 20).method_46431());
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double amount) {
        // Scroll input is converted to virtual coordinates so it can be compared with the Layout
        // boxes.
        Layout l = layout();
        double ux = l.toVirtualX(mouseX);
        double uy = l.toVirtualY(mouseY);
        // The builder box is only scrollable for admins, matching the render path that shows a
        // restricted card to everyone else.
        if (ServerBuilderClientNetworking.isAdmin() && inside(ux, uy, l.buildersX, l.buildersY, l.buildersW, l.buildersH)) {
            int max = Math.max(0, builders().size() - visibleLines(l.buildersH));
            // A positive amount scrolls toward the top. The amount is rounded, so with amount 0.4
            // the offset does not move, and with 1.0 it drops by one row.
            builderScroll = clamp(builderScroll - (int) Math.round(amount), 0, max);
            return true;
        }
        if (inside(ux, uy, l.effectsX, l.effectsY, l.effectsW, l.effectsH)) {
            int max = Math.max(0, effects().size() - visibleLines(l.effectsH));
            effectScroll = clamp(effectScroll - (int) Math.round(amount), 0, max);
            return true;
        }
        // The virtual, not screen, coordinates go to super, because the child widgets were placed
        // in virtual space.
        return super.method_25401(ux, uy, amount);
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Hit tests run in a fixed order: the builder scrollbar strip, the emitter scrollbar
        // strip, the builder rows, the emitter rows, then the widgets. The first match consumes
        // the click.
        Layout l = layout();
        double ux = l.toVirtualX(mouseX);
        double uy = l.toVirtualY(mouseY);

        // A click on the name field keeps its focus; any other click clears text focus.
        boolean clickedTextField = playerField != null
            && ServerBuilderClientNetworking.isAdmin()
            && ServerBuilderClientNetworking.internalBuilderManagementEnabled()
            && inside(ux, uy, l.builderFieldX, l.builderFieldY, l.builderFieldW, 20);
        // Clearing focus before the hit tests means a click on a list row or scrollbar also takes
        // typing focus away from the field.
        if (!clickedTextField) clearTextFocus();

        // The scrollbar strip is the right-most 12 virtual pixels of the box. It is tested before
        // the row area, which excludes those same 12 pixels.
        if (ServerBuilderClientNetworking.isAdmin() && inside(ux, uy, l.buildersX + l.buildersW - 12, l.buildersY, 12, l.buildersH)) {
            int max = Math.max(0, builders().size() - visibleLines(l.buildersH));
            // The track starts 20 below the box top and spans buildersH - 26. With max 5 and a
            // click halfway down the track, t is 0.5 and round(2.5) gives offset 3.
            builderScroll = scrollFromClick(uy, l.buildersY + 20, Math.max(1, l.buildersH - 26), max);
            clearTextFocus();
            return true;
        }
        if (inside(ux, uy, l.effectsX + l.effectsW - 12, l.effectsY, 12, l.effectsH)) {
            int max = Math.max(0, effects().size() - visibleLines(l.effectsH));
            effectScroll = scrollFromClick(uy, l.effectsY + 20, Math.max(1, l.effectsH - 26), max);
            clearTextFocus();
            return true;
        }
        // The row area starts 20 below the box top, but the first row is drawn at +24.
        if (ServerBuilderClientNetworking.isAdmin() && inside(ux, uy, l.buildersX, l.buildersY + 20, l.buildersW - 12, Math.max(1, l.buildersH - 24))) {
            // The cast truncates toward zero, so a click in the 4 pixels above the first row, for
            // example uy = top + 22 giving -2/12, still maps to row 0 plus the scroll offset.
            int row = (int) ((uy - (l.buildersY + 24)) / 12) + builderScroll;
            List<BuilderEntry> list = builders();
            if (row >= 0 && row < list.size()) {
                selectedBuilderKey = list.get(row).token();
                // Selecting a builder also copies its name into the field, so the field shows who
                // Revoke will target.
                if (playerField != null) playerField.method_1852(list.get(row).name());
                clearTextFocus();
                return true;
            }
        }
        // An emitter click changes only the id. The action buttons pick up the new selection on
        // the next render.
        if (inside(ux, uy, l.effectsX, l.effectsY + 20, l.effectsW - 12, Math.max(1, l.effectsH - 24))) {
            int row = (int) ((uy - (l.effectsY + 24)) / 12) + effectScroll;
            List<EffectSummary> list = effects();
            if (row >= 0 && row < list.size()) {
                selectedEffectId = list.get(row).id();
                clearTextFocus();
                return true;
            }
        }
        // super may give focus to whichever widget was clicked.
        boolean handled = super.method_25402(ux, uy, button);
        // Clearing focus again after super drops focus that a button just took, so only the text
        // field can hold focus after a click.
        if (!clickedTextField) clearTextFocus();
        return handled;
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        Layout l = layout();
        return super.method_25406(l.toVirtualX(mouseX), l.toVirtualY(mouseY), button);
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        Layout l = layout();
        // Drag deltas are screen-space distances, so they are divided by the scale. At scale 0.5,
        // a 10-pixel drag becomes 20 virtual pixels.
        return super.method_25403(l.toVirtualX(mouseX), l.toVirtualY(mouseY), button, deltaX / l.scale, deltaY / l.scale);
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float tickDelta) {
        // Widgets are drawn inside the scaled transform, so super needs the mouse position in
        // virtual units for hover tests.
        Layout l = layout();
        int uiMouseX = (int) Math.round(l.toVirtualX(mouseX));
        int uiMouseY = (int) Math.round(l.toVirtualY(mouseY));
        EffectSummary selectedForButtons = selectedEffect();
        // Button flags are refreshed every frame because a sync can remove the selected emitter or
        // change edit rights at any time.
        if (permissionsButton != null) permissionsButton.field_22763 = selectedForButtons != null;
        if (teleportButton != null) teleportButton.field_22763 = selectedForButtons != null;
        // Delete additionally requires canEditEffect, while Teleport and Configuration only need a
        // selection.
        if (deleteButton != null) deleteButton.field_22763 = selectedForButtons != null && canEditEffect(selectedForButtons);

        // The transform is push, translate to origin, then scale. Every draw call until the
        // matching pop at the end uses virtual coordinates.
        ctx.method_51448().method_22903();
        ctx.method_51448().method_22904(l.originX, l.originY, 0);
        ctx.method_51448().method_22905((float) l.scale, (float) l.scale, 1.0f);

        ctx.method_25294(l.panelX, l.panelY, l.panelX + l.panelW, l.panelY + l.panelH, PANEL_BG);
        ctx.method_49601(l.panelX, l.panelY, l.panelW, l.panelH, 0xAA8A8A8A);
        ctx.method_27534(this.field_22793, class_2561.method_43470("Sintel - Server Control"), l.panelX + l.panelW / 2, l.panelY + 14, 0xFFFFFF);

        renderBuilderPanel(ctx, l);
        if (ServerBuilderClientNetworking.isAdmin()) renderBuilders(ctx, l.buildersX, l.buildersY, l.buildersW, l.buildersH);
        else renderBuilderRestricted(ctx, l.buildersX, l.buildersY, l.buildersW, l.buildersH);
        renderEffects(ctx, l.effectsX, l.effectsY, l.effectsW, l.effectsH);
        renderSelectedEffectDetails(ctx, l.detailX, l.detailY, l.detailW, l.detailH);
        // super draws the child widgets, which also sit in virtual space inside the same
        // transform.
        super.method_25394(ctx, uiMouseX, uiMouseY, tickDelta);
        // The pop must pair with the push above, or the transform would leak into later drawing.
        ctx.method_51448().method_22909();
    }

    private void renderBuilderPanel(class_332 ctx, Layout l) {
        ctx.method_25294(l.builderInfoX, l.builderInfoY, l.builderInfoX + l.builderInfoW, l.builderInfoY + l.builderInfoH, CARD_BG);
        ctx.method_49601(l.builderInfoX, l.builderInfoY, l.builderInfoW, l.builderInfoH, CARD_BORDER);
        String msg;
        // The message depends on two flags: an admin with external permission management, an admin
        // with internal management, or anyone else.
        if (ServerBuilderClientNetworking.isAdmin() && !ServerBuilderClientNetworking.internalBuilderManagementEnabled()) {
            msg = "Global builder access is managed by Fabric Permissions API / LuckPerms. Grant sintel.builder for builders or sintel.admin for admins.";
        } else if (ServerBuilderClientNetworking.isAdmin()) {
            msg = "Builders can place and edit public smoke emitters. Type a name to create a pending invite, use UUID for exact access, or select a builder to revoke. Fabric permissions sintel.builder/sintel.admin also work.";
        } else {
            msg = "Builders can place and edit public smoke emitters. Locked emitters are shown in red and require explicit editor access or a Sintel admin.";
        }
        drawWrapped(ctx, msg, l.builderInfoX + 6, l.builderInfoY + 6, l.builderInfoW - 12, 3, SOFT_BLUE);
    }

    private void renderBuilders(class_332 ctx, int x, int y, int w, int h) {
        List<BuilderEntry> builders = builders();
        ctx.method_25294(x, y, x + w, y + h, LIST_BG);
        ctx.method_49601(x, y, w, h, CARD_BORDER);
        String title = ServerBuilderClientNetworking.internalBuilderManagementEnabled()
                ? "Builders (" + builders.size() + ")"
                : "Online permission builders/admins (" + builders.size() + ")";
        ctx.method_27535(this.field_22793, class_2561.method_43470(title), x + 6, y + 6, ACCENT);
        if (builders.isEmpty() && !ServerBuilderClientNetworking.internalBuilderManagementEnabled()) {
            drawWrapped(ctx, "No online players with sintel.builder or sintel.admin are visible right now.", x + 8, y + 26, w - 16, 3, SOFT_BLUE);
            return;
        }
        // With internal management the builder box is 156 high, giving (156 - 30) / 12 = 10 rows.
        // Otherwise it is 178 high, giving 12 rows.
        int maxLines = visibleLines(h);
        int maxScroll = Math.max(0, builders.size() - maxLines);
        builderScroll = clamp(builderScroll, 0, maxScroll);
        int lineY = y + 24;
        // Rows are 12 pixels apart from top + 24. Only indices from the scroll offset up to that
        // plus the visible row count are drawn.
        for (int i = builderScroll; i < Math.min(builders.size(), builderScroll + maxLines); i++) {
            BuilderEntry entry = builders.get(i);
            boolean selected = entry.token().equals(selectedBuilderKey);
            if (selected) ctx.method_25294(x + 4, lineY - 1, x + w - 10, lineY + 10, 0x55909090);
            ctx.method_27535(this.field_22793, class_2561.method_43470(trim(entry.displayName(), w - 22)), x + 8, lineY, selected ? 0xFFFFFFFF : 0xFFD8D8D8);
            lineY += 12;
        }
        // The track geometry passed here (top + 20, height h - 26) matches the one scrollFromClick
        // uses, so a bar click lands where the thumb is drawn.
        drawScroll(ctx, x + w - 7, y + 20, h - 26, maxScroll, builderScroll, maxLines, builders.size());
    }

    private void renderBuilderRestricted(class_332 ctx, int x, int y, int w, int h) {
        ctx.method_25294(x, y, x + w, y + h, LIST_BG);
        ctx.method_49601(x, y, w, h, CARD_BORDER);
        ctx.method_27535(this.field_22793, class_2561.method_43470("Builders"), x + 6, y + 6, ACCENT);
        drawWrapped(ctx, "Global builder management is only visible to Sintel admins. Builder access may also come from sintel.builder or sintel.admin permissions.", x + 8, y + 26, w - 16, 3, SOFT_BLUE);
    }

    private void renderEffects(class_332 ctx, int x, int y, int w, int h) {
        List<EffectSummary> effects = effects();
        ctx.method_25294(x, y, x + w, y + h, LIST_BG);
        ctx.method_49601(x, y, w, h, CARD_BORDER);
        ctx.method_27535(this.field_22793, class_2561.method_43470("Synced smoke emitters (" + effects.size() + ")"), x + 6, y + 6, ACCENT);
        int maxLines = visibleLines(h);
        int maxScroll = Math.max(0, effects.size() - maxLines);
        effectScroll = clamp(effectScroll, 0, maxScroll);
        int lineY = y + 24;
        for (int i = effectScroll; i < Math.min(effects.size(), effectScroll + maxLines); i++) {
            EffectSummary e = effects.get(i);
            boolean selected = e.id() == selectedEffectId;
            if (selected) ctx.method_25294(x + 4, lineY - 1, x + w - 10, lineY + 10, 0x55909090);
            // An emitter with a null or blank name is labelled by its id, and the details card
            // uses the same rule.
            String shownName = (e.name() != null && !e.name().isBlank()) ? e.name() : "Emitter #" + e.id();
            String line = shownName + " @ " + shortDim(e.dimension());
            int lineColor = selected ? 0xFFFFFFFF : 0xFFD8D8D8;
            if (e.publicEditable()) {
                ctx.method_27535(this.field_22793, class_2561.method_43470(trim(line, w - 22)), x + 8, lineY, lineColor);
            } else {
                // For non-public emitters, the label width is reserved on the right before
                // trimming the name line. The name still gets at least 24 pixels even in a narrow
                // box.
                String label = "  LOCKED";
                int labelW = this.field_22793.method_1727(label);
                // The name is trimmed to w - 26 - labelW, so the right-aligned red label drawn
                // next does not overlap it.
                ctx.method_27535(this.field_22793, class_2561.method_43470(trim(line, Math.max(24, w - 26 - labelW))), x + 8, lineY, lineColor);
                ctx.method_27535(this.field_22793, class_2561.method_43470(label), x + w - 10 - labelW, lineY, 0xFFFF6666);
            }
            lineY += 12;
        }
        drawScroll(ctx, x + w - 7, y + 20, h - 26, maxScroll, effectScroll, maxLines, effects.size());
    }

    private void renderSelectedEffectDetails(class_332 ctx, int x, int y, int w, int h) {
        ctx.method_25294(x, y, x + w, y + h, CARD_BG);
        ctx.method_49601(x, y, w, h, 0x445F5F5F);
        ctx.method_27535(this.field_22793, class_2561.method_43470("Selected smoke emitter"), x + 8, y + 7, ACCENT);
        EffectSummary selected = selectedEffect();
        if (selected == null) {
            drawWrapped(ctx, "Select one above to see owner, editors, and visibility.", x + 8, y + 24, w - 16, 3, 0xFFA8A8A8);
            return;
        }
        String shownName = (selected.name() != null && !selected.name().isBlank()) ? selected.name() : "Emitter #" + selected.id();
        int lineY = y + 24;
        int maxTextY = y + h - 4;
        // Each line is drawn only if its 9-pixel height ends by y + h - 4. With the fixed layout
        // the card is 56 or 58 high, so after the name and owner the coordinates line fails this
        // check and the method returns.
        if (lineY + 9 > maxTextY) return;
        ctx.method_27535(this.field_22793, class_2561.method_43470(trim(shownName, w - 16)), x + 8, lineY, 0xFFFFFFFF);
        lineY += 12;
        if (lineY + 9 > maxTextY) return;
        ctx.method_27535(this.field_22793, class_2561.method_43470(trim("Owner: " + ServerBuilderClientNetworking.nameForUuid(selected.ownerUuid()), w - 16)), x + 8, lineY, 0xFFD8D8D8);
        lineY += 12;
        if (lineY + 9 > maxTextY) return;
        ctx.method_27535(this.field_22793, class_2561.method_43470(trim(String.format("At: %.1f, %.1f, %.1f", selected.x(), selected.y(), selected.z()), w - 16)), x + 8, lineY, SOFT_BLUE);
        lineY += 12;
        if (lineY + 9 > maxTextY) return;
        // Public emitters report all builders as editors, and the method returns before listing
        // names. Locked ones show the count, then names.
        String visibility = selected.publicEditable()
                ? "Public editing: ON  •  Editors: All builders"
                : "Public editing: OFF  •  Editors: " + selected.editors().size();
        ctx.method_27535(this.field_22793, class_2561.method_43470(trim(visibility, w - 16)), x + 8, lineY, selected.publicEditable() ? 0xFFA8FFA8 : 0xFFFF6666);
        lineY += 13;
        if (selected.publicEditable()) return;
        int shown = 0;
        // Editor lines are 11 pixels apart. The number that fit is the remaining height divided by
        // 11, floored at 0.
        int availableLines = Math.max(0, (y + h - lineY - 4) / 11);
        for (BuilderEntry editor : selected.editors()) {
            if (shown >= availableLines) break;
            // At most three names are listed. With four or more editors, a fourth line shows "..."
            // instead, if space allows.
            if (shown >= 3 && selected.editors().size() > shown) {
                ctx.method_27535(this.field_22793, class_2561.method_43470("..."), x + 8, lineY, 0xFFA8A8A8);
                break;
            }
            ctx.method_27535(this.field_22793, class_2561.method_43470("- " + trim(editor.displayName(), w - 22)), x + 8, lineY, 0xFFC8C8C8);
            lineY += 11;
            shown++;
        }
    }


    /**
     * Layout is rebuilt on every call from the current screen size and the builder-management
     * flag, so a resize or a sync changing that flag moves everything without extra state.
     */
    private Layout layout() {
        double scale = uniformUiScale();
        // The panel is centred horizontally. With a 960 by 540 screen at scale 0.95, originX is
        // (960 - 646) / 2 = 157.
        double originX = (this.field_22789 - VIRTUAL_W * scale) / 2.0;
        // Vertically the origin never goes above 4 pixels. The same example gives max(4, (540 -
        // 475) / 2) = 32.5.
        double originY = Math.max(4, (this.field_22790 - VIRTUAL_H * scale) / 2.0);

        int panelX = 0, panelY = 0, panelW = VIRTUAL_W, panelH = VIRTUAL_H;
        int pad = 16;
        int gap = 8;
        int contentX = panelX + pad;
        int contentY = panelY + 38;
        int contentW = panelW - pad * 2;
        int bottomButtonY = panelY + panelH - 24;
        // The content area ends 16 above the bottom row of buttons. With VIRTUAL_H 500,
        // bottomButtonY is 476 and contentBottom 460.
        int contentBottom = bottomButtonY - 16;

        int bottomButtonW = 72;
        int permissionsW = 94;
        int teleportW = 84;
        int deleteW = 72;
        // Bottom buttons are laid out right to left with 8-pixel gaps: Back at 592, Refresh 512,
        // Configuration 410, Delete 330, Teleport 238.
        int backX = panelX + panelW - pad - bottomButtonW;
        int refreshX = backX - gap - bottomButtonW;
        int permissionsX = refreshX - gap - permissionsW;
        int deleteX = permissionsX - gap - deleteW;
        int teleportX = deleteX - gap - teleportW;

        int builderInfoX = contentX;
        int builderInfoY = contentY;
        int builderInfoW = contentW;
        int builderInfoH = 42;
        int buildersX = contentX;
        int buildersY = builderInfoY + builderInfoH + gap;
        int buildersW = contentW;
        // Without the name field and its buttons, the builder list and emitter list grow to 178
        // and 116 to fill the freed height.
        int buildersH = ServerBuilderClientNetworking.internalBuilderManagementEnabled() ? 156 : 178;
        int builderFieldX = contentX;
        int builderFieldY = buildersY + buildersH + gap;
        int builderFieldW = contentW;
        int builderButtonY = builderFieldY + 20 + 6;
        int builderButtonW = (contentW - gap) / 2;
        int builderGrantX = contentX;
        int builderRevokeX = contentX + builderButtonW + gap;

        int effectsX = contentX;
        // With internal management the emitter list starts below the Grant and Revoke row, at 278
        // + 20 + 12 = 310. Otherwise it starts right under the builder list, at 88 + 178 + 12 =
        // 278.
        int effectsY = ServerBuilderClientNetworking.internalBuilderManagementEnabled()
                ? builderButtonY + 20 + 12
                : buildersY + buildersH + 12;
        int effectsW = contentW;
        int effectsH = ServerBuilderClientNetworking.internalBuilderManagementEnabled() ? 98 : 116;
        int detailX = contentX;
        int detailY = effectsY + effectsH + gap;
        int detailW = contentW;
        // The details card is at least 56 high. With internal management on, 460 - 416 = 44 is
        // raised to 56, ending at 472, just above the buttons at 476.
        int detailH = Math.max(56, contentBottom - detailY);

        return new Layout(originX, originY, scale, panelX, panelY, panelW, panelH,
            contentX, contentY, contentW, buildersX, buildersY, buildersW, buildersH,
            effectsX, effectsY, effectsW, effectsH, builderInfoX, builderInfoY, builderInfoW,
            builderInfoH, builderFieldX, builderFieldY, builderFieldW, builderButtonY,
            builderButtonW, builderGrantX, builderRevokeX, detailX, detailY, detailW, detailH,
            teleportX, teleportW, deleteX, deleteW, permissionsX, permissionsW, refreshX,
            backX, bottomButtonY, bottomButtonW);
    }

    /**
     * The scale is the smallest of four limits: fit width with an 8-pixel margin each side, fit
     * height the same way, and the two physical-size caps. The result is then kept within 0.35 to
     * 1.0.
     */
    private double uniformUiScale() {
        double scale = 1.0;
        // The inner floor of 0.25 is overridden by the final 0.35 floor, so on very small screens
        // the panel can extend past the edges.
        scale = Math.min(scale, Math.max(0.25, (this.field_22789 - 16) / (double) VIRTUAL_W));
        scale = Math.min(scale, Math.max(0.25, (this.field_22790 - 16) / (double) VIRTUAL_H));
        double minecraftScale = 1.0;
        class_310 client = class_310.method_1551();
        // The client factor comes from method_4495 on method_22683 and is floored at 1. It
        // defaults to 1 when the client or that object is absent.
        if (client != null && client.method_22683() != null) minecraftScale = Math.max(1.0, client.method_22683().method_4495());
        // Example with factor 2 on a 960 by 540 screen: the width fit gives 1.0, the height fit
        // 1.0, 1500 / 1360 = 1.103 and 950 / 1000 = 0.95, so the scale is 0.95.
        scale = Math.min(scale, TARGET_PHYSICAL_W / (VIRTUAL_W * minecraftScale));
        scale = Math.min(scale, TARGET_PHYSICAL_H / (VIRTUAL_H * minecraftScale));
        // Scale is never above 1, so the panel is never drawn larger than its virtual size.
        return Math.max(0.35, Math.min(1.0, scale));
    }

    private record Layout(double originX, double originY, double scale,
                          int panelX, int panelY, int panelW, int panelH,
                          int contentX, int contentY, int contentW,
                          int buildersX, int buildersY, int buildersW, int buildersH,
                          int effectsX, int effectsY, int effectsW, int effectsH,
                          int builderInfoX, int builderInfoY, int builderInfoW, int builderInfoH,
                          int builderFieldX, int builderFieldY, int builderFieldW, int builderButtonY,
                          int builderButtonW, int builderGrantX, int builderRevokeX,
                          int detailX, int detailY, int detailW, int detailH,
                          int teleportX, int teleportW, int deleteX, int deleteW,
                          int permissionsX, int permissionsW, int refreshX, int backX,
                          int bottomButtonY, int bottomButtonW) {
        /**
         * These invert the render transform. With originX 157 and scale 0.95, screen x 500 maps to
         * (500 - 157) / 0.95 ≈ 361. The 0.0001 floor guards against division by zero.
         */
        double toVirtualX(double screenX) { return (screenX - originX) / Math.max(0.0001, scale); }
        double toVirtualY(double screenY) { return (screenY - originY) / Math.max(0.0001, scale); }
    }

    /**
     * 30 pixels go to the title and padding, then one row per 12 pixels, with at least one row
     * even for tiny boxes.
     */
    private static int visibleLines(int boxH) { return Math.max(1, (boxH - 30) / 12); }
    private static int clamp(int value, int min, int max) { return Math.max(min, Math.min(max, value)); }
    /**
     * Both edges are inclusive, and a box with zero or negative width or height never matches.
     */
    private static boolean inside(double mouseX, double mouseY, int x, int y, int w, int h) { return w > 0 && h > 0 && mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h; }
    /**
     * Maps the click's fraction down the track linearly onto 0..maxScroll. Clicks above or below
     * the track clamp to the ends.
     */
    private static int scrollFromClick(double mouseY, int y, int h, int maxScroll) { if (maxScroll <= 0) return 0; double t = (mouseY - y) / Math.max(1.0, h); return clamp((int) Math.round(t * maxScroll), 0, maxScroll); }

    private String trim(String s, int width) {
        // Returns an empty string for a non-positive width or a null string, before measuring.
        if (width <= 0) return "";
        // Each pass drops four characters and re-adds "...", a net loss of one character.
        // "abcdefgh" becomes "abcd...", then "abc...", and so on. The loop stops at length 3 even
        // if that is still too wide.
        if (s == null) return "";
        while (this.field_22793.method_1727(s) > width && s.length() > 3) s = s.substring(0, s.length() - 4) + "...";
        return s;
    }

    private int drawWrapped(class_332 ctx, String text, int x, int y, int maxWidth, int maxLines, int color) {
        // Returns the y below the last drawn line, or the starting y unchanged when nothing can be
        // drawn.
        if (text == null || text.isBlank() || maxWidth <= 0 || maxLines <= 0) return y;
        String[] words = text.split(" ");
        String line = "";
        int drawn = 0;
        for (String word : words) {
            // Words are split on single spaces only, and a word wider than maxWidth is placed
            // alone on its line and trimmed when drawn.
            String candidate = line.isBlank() ? word : line + " " + word;
            if (this.field_22793.method_1727(candidate) <= maxWidth) {
                line = candidate;
            } else {
                // A line is emitted when the next word would overflow it. After maxLines lines,
                // any remaining words are dropped without an ellipsis.
                if (!line.isBlank()) {
                    ctx.method_27535(this.field_22793, class_2561.method_43470(trim(line, maxWidth)), x, y, color);
                    y += 11;
                    if (++drawn >= maxLines) return y;
                }
                line = word;
            }
        }
        // The last partial line is emitted only if the line budget was not already used.
        if (!line.isBlank() && drawn < maxLines) { ctx.method_27535(this.field_22793, class_2561.method_43470(trim(line, maxWidth)), x, y, color); y += 11; }
        return y;
    }

    private static String shortDim(String dim) {
        if (dim == null || dim.isBlank()) return "unknown";
        int idx = dim.lastIndexOf(':');
        // Keeps only the part after the last colon, so "minecraft:the_nether" shows as
        // "the_nether". A null or blank value shows "unknown".
        return idx >= 0 ? dim.substring(idx + 1) : dim;
    }

    /**
     * Returns a new ArrayList, so the caller can index and size it even if the networking list
     * changes meanwhile.
     */
    private List<BuilderEntry> builders() { return new ArrayList<>(ServerBuilderClientNetworking.allowedBuilders()); }

    /**
     * Sorted by dimension, then id, so the rows keep a stable order across frames and clicks use
     * the same indexing as rendering.
     */
    private List<EffectSummary> effects() {
        return new ArrayList<>(ServerBuilderClientNetworking.effectSummaries().stream()
                .sorted(Comparator.comparing(EffectSummary::dimension).thenComparingLong(EffectSummary::id))
                .toList());
    }

    private EffectSummary selectedEffect() {
        // An id no longer in the list, for example after a sync removed that emitter, yields null,
        // and the action buttons are then disabled.
        for (EffectSummary e : effects()) if (e.id() == selectedEffectId) return e;
        return null;
    }

    /**
     * The checks run in order: a null emitter or a client that cannot build fails; an admin
     * passes; no local player fails; a public emitter passes; otherwise the player must match an
     * editor entry.
     */
    private boolean canEditEffect(EffectSummary effect) {
        if (effect == null || !ServerBuilderClientNetworking.canBuild()) return false;
        if (ServerBuilderClientNetworking.isAdmin()) return true;
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null) return false;
        if (effect.publicEditable()) return true;
        String uuid = client.field_1724.method_5667().toString();
        // Pending editor entries never grant access. Only a confirmed entry whose uuid string
        // equals the local player's UUID counts.
        for (BuilderEntry editor : effect.editors()) {
            if (!editor.pending() && uuid.equals(editor.uuid())) return true;
        }
        return false;
    }

    private void drawScroll(class_332 ctx, int x, int y, int h, int maxScroll, int scroll, int visible, int total) {
        // Nothing is drawn when everything fits. Example: track 130, 10 visible of 25 rows gives a
        // thumb of max(12, 1300 / 25) = 52.
        if (maxScroll <= 0 || total <= visible || h <= 0) return;
        ctx.method_25294(x - 2, y, x + 4, y + h, 0x66484848);
        int thumbH = Math.max(12, (h * visible) / Math.max(1, total));
        // The thumb moves over h - thumbH pixels. With maxScroll 15 and scroll 15, thumbY is y +
        // 78, so the thumb ends exactly at y + 130.
        int thumbY = y + ((h - thumbH) * scroll) / Math.max(1, maxScroll);
        ctx.method_25294(x - 1, thumbY, x + 3, thumbY + thumbH, 0xCCBDBDBD);
    }

    private void clearTextFocus() {
        // Focus is cleared three ways: the screen's focused child is reset, then each child and
        // the name field individually drop their own focus flag.
        method_25395(null);
        method_25396().forEach(child -> child.method_25365(false));
        if (playerField != null) playerField.method_25365(false);
    }

    /**
     * Closing hands control back to the parent given in the constructor.
     */
    @Override public void method_25419() { class_310.method_1551().method_1507(parent); }
}
