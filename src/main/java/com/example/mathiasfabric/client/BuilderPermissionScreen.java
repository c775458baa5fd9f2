/*
 * Shows and edits one smoke emitter's name, editor list and public-editing flag inside a fixed
 * 820x460 virtual panel. The panel is scaled and centred on the screen, and every mouse event is
 * converted into virtual coordinates before the base screen sees it. Each frame and event calls
 * selected() again to find the emitter. It uses the constructor's fixed type and id if given;
 * otherwise it uses the builder's selected emitter, preferring the server-synced summary over
 * local data. Button actions go through ServerBuilderClientNetworking as requests, except that a
 * rename outside server mode is applied locally. The admin flag decides which widgets init adds
 * and which parts render draws.
 */
package com.example.mathiasfabric.client;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * Screen for configuring a smoke emitter's name, editors and public editing.
 */
public final class BuilderPermissionScreen extends class_437 {
    /**
     * Colours are ARGB ints; the top byte is alpha, so for example CARD_BG is a translucent fill
     * over whatever is behind the panel.
     */
    private static final int PANEL_BG = 0xE6060609;
    private static final int CARD_BG = 0x99020408;
    private static final int CARD_BORDER = 0x665F5F5F;
    private static final int ACCENT = 0xFFFFD6A0;
    private static final int SOFT_BLUE = 0xFFB9CAFF;

    /**
     * All positions in Layout are in this virtual space, and the panel always sits at 0,0 in it;
     * only originX, originY and scale depend on the real screen size.
     */
    private static final int VIRTUAL_W = 820;
    private static final int VIRTUAL_H = 460;

    // Upper bound, in physical pixels, for the size of the scaled panel (see uniformUiScale()).
    private static final int TARGET_PHYSICAL_W = 1700;
    /**
     * At GUI scale 3, 1700/(820*3)≈0.691 and 980/(460*3)≈0.710, so the panel scale is capped at
     * about 0.691; at GUI scale 2 both caps exceed 1.0 and have no effect.
     */
    private static final int TARGET_PHYSICAL_H = 980;

    /**
     * Reopened by method_25419 and handed to the admin screen by the Server Control button, so
     * this screen is not placed in between.
     */
    private final class_437 parent;
    /**
     * With fixedId >= 0 and a non-blank fixedType, selected() looks only for that server summary;
     * the one-argument constructor passes "" and -1, so the screen follows the builder's current
     * selection instead.
     */
    private final String fixedType;
    private final long fixedId;

    /**
     * Widget fields are reassigned during init; playerField and publicToggleButton are only
     * created for admins, so later code checks them for null.
     */
    private class_342 playerField;
    private class_342 nameField;
    private class_4185 publicToggleButton;

    /**
     * Index of the first editor row drawn; render and the wheel handler both clamp it to
     * 0..(editors - visible rows).
     */
    private int editorScroll = 0;
    /**
     * Token of the highlighted editor row, or empty when none is chosen; the Remove selected
     * button prefers it over the typed player text.
     */
    private String selectedEditorKey = "";

    /**
     * Common snapshot of an emitter, built either from a server summary or from the local emitter,
     * so the drawing code does not care which source was used.
     */
    private record EffectRef(
            String type,
            long id,
            String label,
            String customName,
            String ownerUuid,
            boolean publicEditable,
            List<ServerBuilderClientNetworking.BuilderEntry> editors
    ) {}

    /**
     * Holds the virtual-space rectangles for every part of the panel, plus the origin and scale
     * that map virtual units to screen pixels in render.
     */
    private record Layout(
            double originX,
            double originY,
            double scale,

            // Virtual panel is ALWAYS 0,0,820,460. Normal screen size only affects scale, not the layout.
            int panelX,
            int panelY,
            int panelW,
            int panelH,

            int contentX,
            int contentY,
            int contentW,
            int contentBottom,

            int infoX,
            int infoY,
            int infoW,
            int infoH,

            int labelX,
            int fieldX,
            int fieldW,
            int applyX,
            int applyW,
            int nameY,
            int playerY,

            int actionX1,
            int actionX2,
            int actionY1,
            int actionY2,
            int publicY,
            int actionW,

            int hintX,
            int hintY,
            int hintW,
            int hintH,

            int editorsX,
            int editorsY,
            int editorsW,
            int editorsH,

            int navX,
            int navY,
            int navW,
            int navSmallW,
            int navGap,

            boolean compact
    ) {
        /**
         * Inverse of the translate-then-scale in render; for example, with originX 100 and scale
         * 0.5, screen x 300 maps to virtual x 400. The max() guard stops a division by zero.
         */
        double toVirtualX(double screenX) {
            return (screenX - originX) / Math.max(0.0001, scale);
        }

        double toVirtualY(double screenY) {
            return (screenY - originY) / Math.max(0.0001, scale);
        }
    }

    public BuilderPermissionScreen(class_437 parent) {
        this(parent, "", -1L);
    }

    public BuilderPermissionScreen(class_437 parent, String fixedType, long fixedId) {
        super(class_2561.method_43470("Smoke Emitter Configuration"));
        this.parent = parent;
        this.fixedType = fixedType == null ? "" : fixedType;
        this.fixedId = fixedId;
    }

    @Override
    protected void method_25426() {
        method_37067();
        // Reset so render does not keep relabelling a button from an earlier init when the admin
        // block below is skipped.
        publicToggleButton = null;

        // Ask for the current admin state.
        ServerBuilderClientNetworking.requestAdminSync();

        // Widget positions use virtual units; they only line up with the drawn panel because
        // render draws widgets inside the same scaled matrix.
        Layout l = layout();
        // With no emitter found, only the three navigation buttons are added and render shows the
        // empty-state card.
        EffectRef ref = selected();
        boolean admin = ServerBuilderClientNetworking.isAdmin();

        if (ref != null) {
            // Height 18 here must match the 18 used by the text-field hit test in method_25402.
            nameField = new class_342(field_22793, l.fieldX, l.nameY, l.fieldW, 18, class_2561.method_43470("Emitter name"));
            nameField.method_1880(48);
            nameField.method_47404(class_2561.method_43470("Optional emitter name"));
            nameField.method_1852(ref.customName());
            method_37063(nameField);

            // The input is trimmed first. In server mode only a request is sent; otherwise a
            // successful local rename reselects the emitter and writes its stored name back into
            // the field, which may differ from what was typed. ref is the emitter captured at init
            // time.
            method_37063(class_4185.method_46430(class_2561.method_43470("Apply"), button -> {
                String newName = nameField.method_1882().trim();
                if (ServerBuilderClientNetworking.serverMode()) {
                    ServerBuilderClientNetworking.requestRename(ref.type(), ref.id(), newName);
                } else if (ChimneySmokeEmitters.rename(ref.id(), newName)) {
                    ChimneySmokeEmitters.Emitter renamed = ChimneySmokeEmitters.byId(ref.id());
                    ChimneySmokeBuilder.select(renamed);
                    if (renamed != null) {
                        nameField.method_1852(renamed.customName());
                    }
                }
            }).method_46434(l.applyX, l.nameY - 1, l.applyW, 20).method_46431());

            // Admin state is read once here, while render and the mouse handlers check it live;
            // after an admin sync arrives, these buttons only appear once init runs again.
            if (admin) {
                playerField = new class_342(field_22793, l.fieldX, l.playerY, l.fieldW, 18, class_2561.method_43470("Player name or UUID"));
                playerField.method_1880(64);
                playerField.method_47404(class_2561.method_43470("Player name or UUID"));
                method_37063(playerField);

                method_37063(class_4185.method_46430(class_2561.method_43470("Add editor"), button -> {
                    ServerBuilderClientNetworking.requestAddEditor(ref.type(), ref.id(), playerField.method_1882().trim());
                }).method_46434(l.applyX, l.playerY - 1, l.applyW, 20).method_46431());

                method_37063(class_4185.method_46430(class_2561.method_43470("Remove selected"), button -> {
                    // Example: if the row for a player was clicked, its token is sent even if the
                    // field text was edited since; with no row chosen, the trimmed field text is
                    // sent.
                    String target = !selectedEditorKey.isBlank() ? selectedEditorKey : playerField.method_1882().trim();
                    ServerBuilderClientNetworking.requestRemoveEditor(ref.type(), ref.id(), target);
                }).method_46434(l.actionX1, l.actionY1, l.actionW, 20).method_46431());

                method_37063(class_4185.method_46430(class_2561.method_43470("Remove all"), button -> {
                    ServerBuilderClientNetworking.requestRemoveAllEditors(ref.type(), ref.id());
                }).method_46434(l.actionX1, l.actionY2, l.actionW, 20).method_46431());

                // The click re-reads selected() instead of using the captured ref, so it requests
                // the opposite of the most recently synced public flag.
                publicToggleButton = class_4185.method_46430(publicToggleText(ref), button -> {
                    EffectRef current = selected();
                    if (current != null) {
                        ServerBuilderClientNetworking.requestSetPublic(current.type(), current.id(), !current.publicEditable());
                    }
                }).method_46434(l.actionX1, l.publicY, l.actionW, 20).method_46431();
                method_37063(publicToggleButton);
            }
        }

        // Opens the admin screen with this screen's parent instead of this screen.
        method_37063(class_4185.method_46430(class_2561.method_43470("Server Control"), button ->
                class_310.method_1551().method_1507(new BuilderAdminScreen(parent))
        ).method_46434(l.navX, l.navY, l.navW, 20).method_46431());

        // Asks for both the effect data and the admin state; the panel updates on later frames
        // because selected() and isAdmin() are read live.
        method_37063(class_4185.method_46430(class_2561.method_43470("Refresh"), button -> {
            ServerBuilderClientNetworking.requestSync();
            ServerBuilderClientNetworking.requestAdminSync();
        }).method_46434(l.navX + l.navW + l.navGap, l.navY, l.navSmallW, 20).method_46431());

        // navX = 820-16-(130+76*2+8*2) = 506, so the three buttons start at 506, 644 and 728, and
        // Back ends at 804, the right content edge.
        method_37063(class_4185.method_46430(class_2561.method_43470("Back"), button -> method_25419()).method_46434(
                l.navX + l.navW + l.navGap + l.navSmallW + l.navGap,
                l.navY,
                l.navSmallW,
                20
        ).method_46431());
    }

    @Override
    public boolean method_25421() {
        // Keeps the game running while this screen is open.
        return false;
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double verticalAmount) {
        Layout l = layout();
        double vx = l.toVirtualX(mouseX);
        double vy = l.toVirtualY(mouseY);

        if (ServerBuilderClientNetworking.isAdmin() && selected() != null && inside(vx, vy, l.editorsX, l.editorsY, l.editorsW, l.editorsH)) {
            // Example: with the fixed layout editorsH is 250, so visibleLines gives 18; with 25
            // editors, maxScroll is 7.
            int maxScroll = Math.max(0, editors().size() - visibleLines(l.editorsH));
            editorScroll = clamp(editorScroll - (int) Math.round(verticalAmount), 0, maxScroll);
            return true;
        }
        return super.method_25401(vx, vy, verticalAmount);
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        Layout l = layout();
        double vx = l.toVirtualX(mouseX);
        double vy = l.toVirtualY(mouseY);

        // These rectangles repeat the field widgets' bounds; the player field only counts for
        // admins because only admins get one.
        boolean clickedTextField =
                inside(vx, vy, l.fieldX, l.nameY, l.fieldW, 18)
                        || (ServerBuilderClientNetworking.isAdmin() && inside(vx, vy, l.fieldX, l.playerY, l.fieldW, 18));

        // Clicking outside the text fields drops their focus.
        if (!clickedTextField) {
            clearTextFocus();
        }

        // The rightmost 12 units of the editor box act as a scrollbar. The track starts at
        // editorsY+20 with height editorsH-26, matching drawScroll. Example: track 192..416 (h
        // 224), click at vy 304 gives t 0.5; with maxScroll 7, round(3.5) = 4.
        if (ServerBuilderClientNetworking.isAdmin() && selected() != null && inside(vx, vy, l.editorsX + l.editorsW - 12, l.editorsY, 12, l.editorsH)) {
            int maxScroll = Math.max(0, editors().size() - visibleLines(l.editorsH));
            editorScroll = scrollFromClick(vy, l.editorsY + 20, Math.max(1, l.editorsH - 26), maxScroll);
            clearTextFocus();
            return true;
        }
        // Rows can only be picked while public editing is off, because renderEditors hides the
        // list otherwise. Rows start at editorsY+24 and are 12 apart, matching renderEditors.
        // Example: editorsY 172 and vy 220 give (220-196)/12 = 2, plus the scroll. Clicks 2 units
        // above the first row truncate to row 0.
        if (ServerBuilderClientNetworking.isAdmin() && selected() != null && !selected().publicEditable() && inside(vx, vy, l.editorsX, l.editorsY + 22, l.editorsW - 12, Math.max(1, l.editorsH - 26))) {
            int row = (int) ((vy - (l.editorsY + 24)) / 12) + editorScroll;
            List<ServerBuilderClientNetworking.BuilderEntry> editors = editors();
            if (row >= 0 && row < editors.size()) {
                // Also copies the editor's name into the player field, so both Remove selected and
                // the typed text point at the same editor.
                selectedEditorKey = editors.get(row).token();
                if (playerField != null) {
                    playerField.method_1852(editors.get(row).name());
                }
                clearTextFocus();
                return true;
            }
        }

        // Widgets were placed in virtual units, so they receive virtual coordinates. Focus is
        // cleared again afterwards so that a click off the text fields leaves nothing focused,
        // even if the base handler focused a button.
        boolean handled = super.method_25402(vx, vy, button);
        if (!clickedTextField) {
            clearTextFocus();
        }
        return handled;
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        Layout l = layout();
        // Releases must be converted the same way as presses, or a widget would get its press and
        // release at different coordinates.
        return super.method_25406(l.toVirtualX(mouseX), l.toVirtualY(mouseY), button);
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        Layout l = layout();
        return super.method_25403(
                l.toVirtualX(mouseX),
                l.toVirtualY(mouseY),
                button,
                deltaX / l.scale,
                deltaY / l.scale
        );
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        Layout l = layout();

        // Widgets are drawn in virtual space, so hover tests need virtual mouse coordinates.
        int uiMouseX = (int) Math.round(l.toVirtualX(mouseX));
        int uiMouseY = (int) Math.round(l.toVirtualY(mouseY));

        // Push, translate to the origin, then scale; everything up to the matching pop at the end,
        // including the base widgets, is drawn in virtual units.
        context.method_51448().method_22903();
        context.method_51448().method_22904(l.originX, l.originY, 0.0D);
        context.method_51448().method_22905((float) l.scale, (float) l.scale, 1.0F);

        context.method_25294(l.panelX, l.panelY, l.panelX + l.panelW, l.panelY + l.panelH, PANEL_BG);
        context.method_49601(l.panelX, l.panelY, l.panelW, l.panelH, 0xAA8A8A8A);

        context.method_27534(field_22793, class_2561.method_43470(titleText()), l.panelX + l.panelW / 2, l.panelY + 10, 0xFFFFFF);

        EffectRef ref = selected();

        if (ref == null) {
            renderEmptyState(context, l);
        } else {
            if (publicToggleButton != null) {
                // The label is refreshed every frame so it follows sync updates without rebuilding
                // the widgets.
                publicToggleButton.method_25355(publicToggleText(ref));
            }
            renderInfoCard(context, l, ref);
            if (ServerBuilderClientNetworking.isAdmin()) {
                renderHintBox(context, l);
                renderEditors(context, l.editorsX, l.editorsY, l.editorsW, l.editorsH, ref);
            } else {
                renderBuilderOnlyInfo(context, l, ref);
            }
        }

        // The base screen draws the widgets after the custom backgrounds so they appear on top,
        // still inside the scaled matrix.
        super.method_25394(context, uiMouseX, uiMouseY, delta);
        context.method_51448().method_22909();
    }

    private void renderEmptyState(class_332 context, Layout l) {
        int x = l.contentX;
        int y = l.contentY + 8;
        int w = l.contentW;
        // With the fixed layout, y is 44 and h = max(70, 430-44-12) = 374, so the card fills the
        // space above the navigation row.
        int h = Math.max(70, l.navY - y - 12);

        context.method_25294(x, y, x + w, y + h, CARD_BG);
        context.method_49601(x, y, w, h, CARD_BORDER);

        int centerX = l.contentX + l.contentW / 2;
        context.method_27534(field_22793, class_2561.method_43470("No smoke emitter selected/found."), centerX, y + 22, 0xFFFFAAAA);
        context.method_27534(field_22793, class_2561.method_43470("Select one in editing mode, or choose one from Server Control."), centerX, y + 44, SOFT_BLUE);
    }

    private void renderInfoCard(class_332 context, Layout l, EffectRef ref) {
        context.method_25294(l.infoX, l.infoY, l.infoX + l.infoW, l.infoY + l.infoH, CARD_BG);
        context.method_49601(l.infoX, l.infoY, l.infoW, l.infoH, CARD_BORDER);

        // Three info lines sit 13 units apart and are cut to the card width minus 7 units padding
        // on each side.
        int y = l.infoY + 7;
        context.method_27535(field_22793, class_2561.method_43470("Smoke emitter: " + trim(ref.label(), l.infoW - 14)), l.infoX + 7, y, ACCENT);
        y += 13;
        String owner = "Owner: " + ServerBuilderClientNetworking.nameForUuid(ref.ownerUuid());
        context.method_27535(field_22793, class_2561.method_43470(trim(owner, l.infoW - 14)), l.infoX + 7, y, 0xFFD8D8D8);
        y += 13;
        String status = "ID " + ref.id() + "  •  Public editing: " + (ref.publicEditable() ? "ON" : "OFF");
        context.method_27535(field_22793, class_2561.method_43470(trim(status, l.infoW - 14)), l.infoX + 7, y, ref.publicEditable() ? 0xFFA8FFA8 : 0xFFD8D8D8);

        // Labels are drawn 5 units below each field's top so they sit roughly centred on the
        // 18-high field.
        context.method_27535(field_22793, class_2561.method_43470("Emitter Name"), l.labelX, l.nameY + 5, 0xFFCFCFCF);
        if (ServerBuilderClientNetworking.isAdmin()) {
            context.method_27535(field_22793, class_2561.method_43470("Editor Player"), l.labelX, l.playerY + 5, 0xFFCFCFCF);
        }
    }

    private class_2561 publicToggleText(EffectRef ref) {
        // A null ref shows OFF.
        return class_2561.method_43470("Public editing: " + (ref != null && ref.publicEditable() ? "ON" : "OFF"));
    }

    private void renderHintBox(class_332 context, Layout l) {
        // Boxes shorter than 18 units are skipped. With the fixed layout hintH is 422-278 = 144,
        // so up to (144-10)/11 = 12 lines fit.
        if (l.hintH < 18) return;
        context.method_25294(l.hintX, l.hintY, l.hintX + l.hintW, l.hintY + l.hintH, 0x66020408);
        context.method_49601(l.hintX, l.hintY, l.hintW, l.hintH, 0x444F5F9A);
        int maxLines = Math.max(1, (l.hintH - 10) / 11);
        drawWrapped(
                context,
                "Select an editor to target removal. Unknown names become pending until that exact player joins; UUIDs always target exactly.",
                l.hintX + 6,
                l.hintY + 6,
                l.hintW - 12,
                maxLines,
                SOFT_BLUE
        );
    }

    private void renderEditors(class_332 context, int x, int y, int w, int h, EffectRef ref) {
        context.method_25294(x, y, x + w, y + h, 0xAA020204);
        context.method_49601(x, y, w, h, CARD_BORDER);

        // The box and border are still drawn when the height is too small for any text.
        if (h < 18) return;

        context.method_27535(field_22793, class_2561.method_43470("Editors"), x + 6, y + 6, ACCENT);

        // With public editing on, the list is replaced by a message; the row-click handler checks
        // the same flag, so hidden rows cannot be selected.
        if (ref != null && ref.publicEditable()) {
            context.method_27535(field_22793, class_2561.method_43470("All builders"), x + 10, y + 24, 0xFFA8FFA8);
            drawWrapped(
                    context,
                    "Public editing is ON. Every Sintel builder can edit this emitter.",
                    x + 10,
                    y + 40,
                    w - 24,
                    Math.max(1, (h - 44) / 11),
                    SOFT_BLUE
            );
            return;
        }

        List<ServerBuilderClientNetworking.BuilderEntry> editors = editors();
        if (editors.isEmpty()) {
            context.method_27535(field_22793, class_2561.method_43470("none"), x + 10, y + 24, 0xFFA8A8A8);
            return;
        }

        int maxLines = visibleLines(h);
        int maxScroll = Math.max(0, editors.size() - maxLines);
        // Clamped here as well, so a list that shrank after a sync does not leave the view
        // scrolled past its end.
        editorScroll = clamp(editorScroll, 0, maxScroll);

        int lineY = y + 24;
        for (int i = editorScroll; i < Math.min(editors.size(), editorScroll + maxLines); i++) {
            ServerBuilderClientNetworking.BuilderEntry e = editors.get(i);
            // Rows are matched by token, so the highlight stays on the same editor when sorting or
            // scrolling moves its row.
            boolean selected = e.token().equals(selectedEditorKey);
            if (selected) {
                context.method_25294(x + 4, lineY - 1, x + w - 10, lineY + 10, 0x55909090);
            }
            context.method_27535(field_22793, class_2561.method_43470(trim(e.displayName(), w - 22)), x + 8, lineY, selected ? 0xFFFFFFFF : 0xFFD8D8D8);
            lineY += 12;
        }

        // The bar is drawn only when rows overflow; its x and track match the 12-unit click strip
        // in method_25402.
        if (maxScroll > 0) {
            drawScroll(context, x + w - 7, y + 20, h - 26, maxScroll, editorScroll, maxLines, editors.size());
        }
    }

    private void renderBuilderOnlyInfo(class_332 context, Layout l, EffectRef ref) {
        int x = l.editorsX;
        int y = l.editorsY;
        // Spans the editor box, the gap and the action column: 602+12+174 = 788, the full content
        // width, because non-admins get no action buttons.
        int w = l.editorsW + l.actionW + 12;
        int h = l.editorsH;

        context.method_25294(x, y, x + w, y + h, 0xAA020204);
        context.method_49601(x, y, w, h, CARD_BORDER);
        context.method_27535(field_22793, class_2561.method_43470("Configuration"), x + 8, y + 8, ACCENT);

        String line = ref.publicEditable()
                ? "Public editing is ON: all Sintel builders can edit this emitter."
                : "Public editing is OFF: only Sintel admins and explicitly added editors can edit this emitter.";
        // The first block can take up to 3 lines of 11 units (26 to 59), so the second block
        // starts at 62 without overlapping.
        drawWrapped(context, line, x + 8, y + 26, w - 16, 3, ref.publicEditable() ? 0xFFA8FFA8 : 0xFFFF8A8A);
        drawWrapped(context, "Only Sintel admins can change public editing or manage the editor list.", x + 8, y + 62, w - 16, 3, SOFT_BLUE);
    }

    /**
     * Returns a new sorted copy on every call, case-insensitive by display name. Rendering and row
     * clicks both use this order, so row indices agree between them.
     */
    private List<ServerBuilderClientNetworking.BuilderEntry> editors() {
        EffectRef ref = selected();
        List<ServerBuilderClientNetworking.BuilderEntry> list = new ArrayList<>();
        if (ref != null) list.addAll(ref.editors());
        list.sort(Comparator.comparing(ServerBuilderClientNetworking.BuilderEntry::displayName, String.CASE_INSENSITIVE_ORDER));
        return list;
    }

    private Layout layout() {
        // Runs on every frame and event, so a resize takes effect at once; only origin and scale
        // depend on the screen size.
        double scale = uniformUiScale();
        double originX = (this.field_22789 - VIRTUAL_W * scale) / 2.0D;
        // originX centres the scaled panel horizontally; originY is kept at least 4 pixels from
        // the top.
        double originY = Math.max(4.0D, (this.field_22790 - VIRTUAL_H * scale) / 2.0D);

        int panelW = VIRTUAL_W;
        int panelH = VIRTUAL_H;
        int panelX = 0;
        int panelY = 0;

        int pad = 16;
        int gap = 12;
        int contentX = panelX + pad;
        int contentY = panelY + 36;
        int contentW = panelW - pad * 2;
        int navY = panelY + panelH - 30;
        int contentBottom = navY - 8;
        boolean compact = false;

        int navGap = 8;
        int navSmallW = 76;
        int navW = 130;
        int totalNavW = navW + navSmallW * 2 + navGap * 2;
        int navX = panelX + panelW - pad - totalNavW;

        int infoX = contentX;
        int infoY = contentY;
        int infoW = contentW;
        int infoH = 58;

        int labelX = contentX + 4;
        int labelW = 100;
        int applyW = 84;

        int nameY = infoY + infoH + 14;
        int playerY = nameY + 30;
        int fieldX = contentX + labelW + 6;
        // With the fixed numbers, fieldW = max(150, 788-100-84-14) = 590, so applyX is 720 and the
        // Apply button ends at 804.
        int fieldW = Math.max(150, contentW - labelW - applyW - 14);
        int applyX = fieldX + fieldW + 8;

        int lowerY = playerY + 34;
        int actionW = 174;

        int editorsX = contentX;
        int editorsY = lowerY;
        // editorsW = max(240, 788-174-12) = 602, putting the action column at x 630.
        int editorsW = Math.max(240, contentW - actionW - gap);
        int editorsH = Math.max(72, contentBottom - editorsY);

        int actionX1 = editorsX + editorsW + gap;
        int actionX2 = actionX1;
        int actionY1 = editorsY + 24;
        int actionY2 = actionY1 + 26;
        int publicY = actionY2 + 26;

        int hintX = actionX1;
        int hintY = publicY + 30;
        int hintW = actionW;
        // Whatever height is left under the three action buttons goes to the hint box; with the
        // fixed layout it is 422-278 = 144.
        int hintH = Math.max(0, contentBottom - hintY);

        return new Layout(
                originX, originY, scale,
                panelX, panelY, panelW, panelH,
                contentX, contentY, contentW, contentBottom,
                infoX, infoY, infoW, infoH,
                labelX, fieldX, fieldW, applyX, applyW, nameY, playerY,
                actionX1, actionX2, actionY1, actionY2, publicY, actionW,
                hintX, hintY, hintW, hintH,
                editorsX, editorsY, editorsW, editorsH,
                navX, navY, navW, navSmallW, navGap,
                compact
        );
    }

    /**
     * Example: a 480x270 logical screen gives min(464/820, 254/460) ≈ 0.552, and the physical caps
     * at GUI scale 2 do not bind, so the result is 0.552. The final clamp to 0.35..1.0 can raise
     * the scale above the fit-to-screen value on very small screens.
     */
    private double uniformUiScale() {
        double scale = 1.0D;

        // Never make the panel bigger than the logical Minecraft screen.
        scale = Math.min(scale, Math.max(0.25D, (this.field_22789 - 16) / (double) VIRTUAL_W));
        scale = Math.min(scale, Math.max(0.25D, (this.field_22790 - 16) / (double) VIRTUAL_H));

        // Cap the panel's physical size, taking the GUI scale factor into account.
        double minecraftScale = 1.0D;
        class_310 client = class_310.method_1551();
        if (client != null && client.method_22683() != null) {
            minecraftScale = Math.max(1.0D, client.method_22683().method_4495());
        }
        scale = Math.min(scale, TARGET_PHYSICAL_W / (VIRTUAL_W * minecraftScale));
        scale = Math.min(scale, TARGET_PHYSICAL_H / (VIRTUAL_H * minecraftScale));

        return Math.max(0.35D, Math.min(1.0D, scale));
    }

    private static int visibleLines(int boxH) {
        // 30 units go to the header and padding, and each row takes 12; for example, a box 250
        // high shows (250-30)/12 = 18 rows, and there is always at least 1.
        return Math.max(1, (boxH - 30) / 12);
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static boolean inside(double mouseX, double mouseY, int x, int y, int w, int h) {
        // Edges are inclusive on all four sides.
        return mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h;
    }

    private static int scrollFromClick(double mouseY, int y, int h, int maxScroll) {
        // With nothing to scroll, this returns 0; otherwise the click's fraction down the track is
        // mapped onto 0..maxScroll and rounded.
        if (maxScroll <= 0) return 0;
        double t = (mouseY - y) / Math.max(1.0D, h);
        return clamp((int) Math.round(t * maxScroll), 0, maxScroll);
    }

    private String trim(String text, int maxWidth) {
        if (maxWidth <= 0) return "";
        String t = text == null ? "" : text;
        // Each pass drops four characters and adds "...", so the text shrinks by one character per
        // pass: "abcdefgh" becomes "abcd..." and then "abc...". The loop stops once the text fits
        // or is 3 characters long, even if it is still too wide.
        while (field_22793.method_1727(t) > maxWidth && t.length() > 3) {
            t = t.substring(0, t.length() - 4) + "...";
        }
        return t;
    }

    /**
     * Greedy word wrap: words are added until the next one would exceed maxWidth, and lines are
     * drawn 11 units apart. A single word wider than maxWidth is cut by trim. Returns the y just
     * below the last line drawn, or the starting y if nothing was drawn.
     */
    private int drawWrapped(class_332 context, String text, int x, int y, int maxWidth, int maxLines, int color) {
        if (text == null || text.isBlank() || maxWidth <= 0 || maxLines <= 0) return y;
        String[] words = text.split(" ");
        String line = "";
        int drawn = 0;
        for (String word : words) {
            String next = line.isBlank() ? word : line + " " + word;
            if (field_22793.method_1727(next) <= maxWidth) {
                line = next;
                continue;
            }
            if (!line.isBlank()) {
                context.method_27535(field_22793, class_2561.method_43470(trim(line, maxWidth)), x, y, color);
                y += 11;
                drawn++;
                // Stopping here also means the leftover text is never drawn once maxLines is
                // reached.
                if (drawn >= maxLines) return y;
            }
            line = word;
        }
        if (!line.isBlank() && drawn < maxLines) {
            context.method_27535(field_22793, class_2561.method_43470(trim(line, maxWidth)), x, y, color);
            y += 11;
        }
        return y;
    }

    private void drawScroll(class_332 context, int x, int y, int h, int maxScroll, int scroll, int visible, int total) {
        if (maxScroll <= 0 || total <= visible || h <= 0) return;
        context.method_25294(x - 2, y, x + 4, y + h, 0x66484848);
        // The thumb height is proportional to the visible share, with a minimum of 12; for
        // example, h 224, 18 visible of 25 gives 161, and thumbY moves over the remaining 63 units
        // as scroll goes from 0 to maxScroll.
        int thumbH = Math.max(12, h * visible / Math.max(1, total));
        int thumbY = y + (h - thumbH) * scroll / Math.max(1, maxScroll);
        context.method_25294(x - 1, thumbY, x + 3, thumbY + thumbH, 0xCCBDBDBD);
    }

    private void clearTextFocus() {
        // Clears the screen's focused element, every child's focus flag, and both fields directly,
        // since either field may be null.
        method_25395(null);
        method_25396().forEach(child -> child.method_25365(false));
        if (nameField != null) nameField.method_25365(false);
        if (playerField != null) playerField.method_25365(false);
    }

    @Override
    public void method_25419() {
        // Closing returns to the parent instead of closing all screens.
        class_310.method_1551().method_1507(parent);
    }

    private EffectRef selected() {
        // A fixed id and type look only at synced summaries, so if that effect is not in the
        // summaries the screen shows its empty state.
        if (fixedId >= 0 && !fixedType.isBlank()) {
            return summaryRef(fixedType, fixedId);
        }
        ChimneySmokeEmitters.Emitter emitter = ChimneySmokeBuilder.selectedEmitter();
        if (emitter == null) return null;
        // The synced summary is preferred because it carries the server's owner, flag and editor
        // data; the local emitter is only used when no summary matches.
        EffectRef synced = summaryRef("smoke", emitter.id());
        if (synced != null) return synced;
        return new EffectRef("smoke", emitter.id(), ChimneySmokeEmitters.displayName(emitter), emitter.customName(), emitter.ownerUuid(), emitter.publicEditable(), toEditorEntries(emitter.editors()));
    }

    private EffectRef summaryRef(String type, long id) {
        for (ServerBuilderClientNetworking.EffectSummary s : ServerBuilderClientNetworking.effectSummaries()) {
            if (s.id() == id && type.equals(s.type())) {
                // A blank or null name falls back to a label such as "Emitter #5", while
                // customName stays empty so the name field starts blank.
                String label = s.name() != null && !s.name().isBlank() ? s.name() : "Emitter #" + s.id();
                return new EffectRef(s.type(), s.id(), label, s.name() == null ? "" : s.name(), s.ownerUuid(), s.publicEditable(), new ArrayList<>(s.editors()));
            }
        }
        return null;
    }

    private List<ServerBuilderClientNetworking.BuilderEntry> toEditorEntries(Set<String> tokens) {
        List<ServerBuilderClientNetworking.BuilderEntry> list = new ArrayList<>();
        // A null set gives an empty list, and null or blank tokens are skipped.
        if (tokens == null) return list;
        for (String token : tokens) {
            if (token == null || token.isBlank()) continue;
            // A "pending:" token has the prefix removed and is passed with an empty first argument
            // and true. Any other token is passed to nameForUuid to look up its display name.
            if (token.startsWith("pending:")) {
                String name = token.substring("pending:".length());
                list.add(new ServerBuilderClientNetworking.BuilderEntry("", name, true));
            } else {
                list.add(new ServerBuilderClientNetworking.BuilderEntry(token, ServerBuilderClientNetworking.nameForUuid(token), false));
            }
        }
        return list;
    }

    private String titleText() {
        // Returns the same text as the title passed to the constructor.
        return "Smoke Emitter Configuration";
    }
}
