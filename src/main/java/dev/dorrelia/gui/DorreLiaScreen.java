/*
 * Shows a gallery of saved panorama records: it loads them from a PanoramaLibrary, narrows and
 * orders them through PanoramaFilters, splits them into pages of row buttons, and shows the
 * selected record's preview image and metadata beside the list. Filter mode, sort direction,
 * dimension and server choices, the selected index and the page live in fields, so they survive
 * each widget rebuild, and scheduleWidgetRebuild defers and merges those rebuilds. Capture,
 * rename, delete and pack export hand work to other screens or services. Their callbacks reload
 * the records, reselect by id and set a status line. The preview texture is registered under an id
 * derived from the record id and is released whenever the selection moves to another record.
 */
package dev.dorrelia.gui;

import dev.dorrelia.DorreLiaClient;
import dev.dorrelia.capture.PanoramaCaptureService;
import dev.dorrelia.data.PanoramaFilters;
import dev.dorrelia.data.PanoramaLibrary;
import dev.dorrelia.data.PanoramaRecord;
import dev.dorrelia.pack.ResourcePackExporter;

import java.io.InputStream;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletionException;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_10799;
import net.minecraft.class_11909;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5244;
import net.minecraft.class_7919;

@Environment(EnvType.CLIENT)
public final class DorreLiaScreen extends class_437 {
    /**
     * Upper bound on list rows per page; pageSize lowers it further on short windows, down to one.
     */
    private static final int MAX_PAGE_SIZE = 5;
    /**
     * Y coordinate where the list and preview panels begin; the title and record count are drawn
     * above it.
     */
    private static final int CONTENT_TOP = 42;
    /**
     * Dimension ids that dimensionOptions always offers first and that friendlyDimension renames;
     * any other id found in a record is shown as stored.
     */
    private static final String OVERWORLD = "minecraft:overworld";
    private static final String NETHER = "minecraft:the_nether";
    private static final String END = "minecraft:the_end";
    /**
     * Formats the stored capture instant in the default locale and the system time zone for the
     * info panel.
     */
    private static final DateTimeFormatter DISPLAY_TIME = DateTimeFormatter
        .ofLocalizedDateTime(FormatStyle.MEDIUM)
        .withLocale(Locale.getDefault())
        .withZone(ZoneId.systemDefault());

    private final class_437 parent;
    private final String preferredSelection;
    /**
     * Created lazily on the first build and kept across rebuilds, so records are read from disk
     * once per screen instance apart from explicit reloads.
     */
    private PanoramaLibrary library;
    /**
     * allRecords holds everything loaded; records is the filtered, sorted view that selectedIndex
     * and page index into.
     */
    private List<PanoramaRecord> allRecords = List.of();
    private List<PanoramaRecord> records = List.of();
    private PanoramaFilters.Mode filterMode = PanoramaFilters.Mode.DATE;
    private boolean newestFirst = true;
    /**
     * A null dimensionFilter or serverFilter means no restriction; nextValue returns to null after
     * the last option.
     */
    private String dimensionFilter;
    private String serverFilter;
    /**
     * Index into records, or -1 only when records is empty, because findRecord falls back to 0.
     */
    private int selectedIndex = -1;
    private int page;
    /**
     * previewId and previewRecordId name the registered texture and the record it came from;
     * previewWidth and previewHeight are the source image size, used as texture size when drawing.
     */
    private class_2960 previewId;
    private String previewRecordId;
    private int previewWidth;
    private int previewHeight;
    /**
     * Status line drawn to the left of the delete button; select clears it.
     */
    private class_2561 status;
    /**
     * rebuildScheduled merges several rebuild requests into one; captureWasBusy holds the capture
     * service's busy state from the previous tick so a finished capture can be noticed.
     */
    private boolean rebuildScheduled;
    private boolean captureStateInitialized;
    private boolean captureWasBusy;

    public DorreLiaScreen(class_437 parent) {
        this(parent, null);
    }

    /**
     * preferredSelection is a record id used only while nothing is selected yet, which in practice
     * means the first build.
     */
    public DorreLiaScreen(class_437 parent, String preferredSelection) {
        super(class_2561.method_43471("panorama_studio.title"));
        this.parent = parent;
        this.preferredSelection = preferredSelection;
    }

    @Override
    protected void method_25426() {
        // The current selection takes priority over preferredSelection, so a rebuild keeps the
        // same record selected after reloads and refiltering.
        String selectedId = selected() == null ? preferredSelection : selected().id();
        if (library == null) {
            library = new PanoramaLibrary(field_22787);
            allRecords = library.load();
        }
        // Seeded only once, so a capture already running when the screen opens still triggers a
        // reload in the tick once it finishes.
        if (!captureStateInitialized) {
            captureWasBusy = PanoramaCaptureService.getInstance().isBusy();
            captureStateInitialized = true;
        }
        // Filtering must come before loadPreview and the layout, because both read selectedIndex
        // and page.
        applyFilters(selectedId);
        loadPreview();

        // All layout is derived from the window size on every build; contentBottom leaves 12
        // pixels above the action buttons.
        int contentBottom = actionAreaTop() - 12;
        int left = 18;
        int listWidth = listWidth();
        int rowWidth = listWidth - 20;
        int rowX = left + 10;
        int filterY = 50;
        class_2561 contextLabel = contextFilterLabel();
        // The context button is at least 54 wide and grows with its label plus 20 of padding, but
        // it always leaves 72 for the mode button. Example: rowWidth 160 and a label 50 wide give
        // min(88, max(54, 70)) = 70 for context and 160 - 70 - 6 = 84 for mode.
        int contextWidth = Math.min(rowWidth - 72, Math.max(54, field_22793.method_27525(contextLabel) + 20));
        int modeWidth = rowWidth - contextWidth - 6;
        method_37063(class_4185.method_46430(filterModeLabel(), button -> {
            // The id is read before the mode changes so that applyFilters can keep the same record
            // selected if it still passes the new filter.
            String selected = selected() == null ? null : selected().id();
            filterMode = nextFilterMode(filterMode);
            page = 0;
            applyFilters(selected);
            scheduleWidgetRebuild();
        }).method_46434(rowX, filterY, modeWidth, 20).method_46431());
        // The label is cut to fit inside the button; when it was shortened, the full label is
        // attached as a tooltip below.
        String contextText = field_22793.method_27523(contextLabel.getString(), contextWidth - 12);
        class_4185 context = class_4185.method_46430(
            class_2561.method_43470(contextText),
            button -> advanceContextFilter()
        ).method_46434(rowX + modeWidth + 6, filterY, contextWidth, 20).method_46431();
        if (!contextText.equals(contextLabel.getString())) {
            context.method_47400(class_7919.method_47407(contextLabel));
        }
        method_37063(context);

        int pageSize = pageSize();
        int rowsY = 80;
        // One row button per slot on the current page, stopping early on a last partial page. With
        // pageSize 5 and page 2, slots 0 to 4 map to record indices 10 to 14.
        for (int slot = 0; slot < pageSize; slot++) {
            int recordIndex = page * pageSize + slot;
            if (recordIndex >= records.size()) {
                break;
            }
            PanoramaRecord record = records.get(recordIndex);
            String text = field_22793.method_27523(
                (recordIndex == selectedIndex ? "▶ " : "") + record.name(),
                rowWidth - 16
            );
            method_37063(class_4185.method_46430(
                class_2561.method_43470(text),
                button -> select(recordIndex)
            ).method_46434(rowX, rowsY + slot * 24, rowWidth, 20).method_46431());
        }
        // The paging row sits just under the last slot, but never lower than 24 above
        // contentBottom.
        int pageY = Math.min(contentBottom - 24, rowsY + pageSize * 24 + 4);
        class_4185 previous = method_37063(class_4185.method_46430(
            class_2561.method_43470("◀"), button -> {
            // Going back selects the first record of the new page; Math.min keeps the index inside
            // records.
            page--;
            selectedIndex = Math.min(records.size() - 1, page * pageSize());
            scheduleWidgetRebuild();
        }
        ).method_46434(rowX, pageY, (rowWidth - 8) / 2, 20).method_46431());
        // Tied to page > 0, so this control reflects whether an earlier page exists.
        previous.field_22763 = page > 0;
        class_4185 next = method_37063(class_4185.method_46430(
            class_2561.method_43470("▶"), button -> {
            page++;
            // Selects the first record of the following page, which exists whenever page + 1 <
            // pageCount held before the step.
            selectedIndex = page * pageSize();
            scheduleWidgetRebuild();
        }
        ).method_46434(rowX + (rowWidth + 8) / 2, pageY, (rowWidth - 8) / 2, 20).method_46431());
        // Tied to there being a later page; pageCount is at least one, so an empty list gives
        // false here.
        next.field_22763 = page + 1 < pageCount();

        // Action buttons take grid indices 0 to 5 from actionBounds; index 5 is the close button,
        // and delete sits above that column.
        Bounds bounds = actionBounds(0);
        class_4185 capture = method_37063(class_4185.method_46430(
            class_2561.method_43471("panorama_studio.gallery.capture"), button -> capture()
        ).method_46434(bounds.x(), bounds.y(), bounds.width(), 20).method_46431());
        // Capture requires field_22787.field_1687 to be non-null and the capture service not to be
        // busy at build time; the tick rebuilds once the service goes idle.
        capture.field_22763 = field_22787.field_1687 != null
            && !PanoramaCaptureService.getInstance().isBusy();
        bounds = actionBounds(1);
        class_4185 rename = method_37063(class_4185.method_46430(
            class_2561.method_43471("panorama_studio.gallery.rename"), button -> rename()
        ).method_46434(bounds.x(), bounds.y(), bounds.width(), 20).method_46431());
        rename.field_22763 = selected() != null;
        bounds = actionBounds(2);
        class_4185 pack = method_37063(class_4185.method_46430(
            class_2561.method_43471("panorama_studio.gallery.make_pack"), button -> makePack()
        ).method_46434(bounds.x(), bounds.y(), bounds.width(), 20).method_46431());
        pack.field_22763 = selected() != null;
        bounds = actionBounds(3);
        method_37063(class_4185.method_46430(
            class_2561.method_43471("panorama_studio.gallery.open_folder"),
            button -> {
                // The folder is created first so it exists before it is opened, even when nothing
                // has been saved yet.
                library.root().toFile().mkdirs();
                class_156.method_668().method_60932(library.root());
            }
        ).method_46434(bounds.x(), bounds.y(), bounds.width(), 20).method_46431());
        bounds = actionBounds(4);
        method_37063(class_4185.method_46430(
            class_2561.method_43471("panorama_studio.gallery.settings"),
            button -> field_22787.method_1507(new PanoramaSettingsScreen(this))
        ).method_46434(bounds.x(), bounds.y(), bounds.width(), 20).method_46431());
        // Delete uses its own bounds, a row above the close button.
        Bounds deleteBounds = deleteBounds();
        class_4185 delete = method_37063(class_4185.method_46430(
            class_2561.method_43471("panorama_studio.gallery.delete"), button -> delete()
        ).method_46434(deleteBounds.x(), deleteBounds.y(), deleteBounds.width(), deleteBounds.height())
            .method_46436(class_7919.method_47407(class_2561.method_43471("panorama_studio.gallery.delete.tooltip")))
            .method_46431());
        delete.field_22763 = selected() != null;
        bounds = actionBounds(5);
        // Index 5 calls method_25419, which shows parent again.
        method_37063(class_4185.method_46430(
            class_5244.field_24334, button -> method_25419()
        ).method_46434(bounds.x(), bounds.y(), bounds.width(), 20).method_46431());
    }

    /**
     * Rereads every record from disk, then refilters; selectedId stays selected if it still passes
     * the filter.
     */
    private void reloadRecords(String selectedId) {
        allRecords = library.load();
        applyFilters(selectedId);
    }

    /**
     * Rebuilds records, then moves selectedIndex to selectedId and page to the page holding it.
     * Example: pageSize 5 and the selection at index 12 give page 2; the clamp keeps page within 0
     * to pageCount - 1, and an empty list gives page 0.
     */
    private void applyFilters(String selectedId) {
        records = PanoramaFilters.apply(
            allRecords, filterMode, newestFirst, dimensionFilter, serverFilter
        );
        selectedIndex = findRecord(selectedId);
        page = Math.clamp(selectedIndex < 0 ? 0 : selectedIndex / pageSize(), 0, Math.max(0, pageCount() - 1));
    }

    /**
     * Steps the value tied to the current mode: DATE flips the sort order, while DIMENSION and
     * SERVER move to the next option, wrapping back to null, which means all.
     */
    private void advanceContextFilter() {
        String selectedId = selected() == null ? null : selected().id();
        switch (filterMode) {
            case DATE -> newestFirst = !newestFirst;
            case DIMENSION -> dimensionFilter = nextValue(dimensionFilter, dimensionOptions());
            case SERVER -> serverFilter = nextValue(serverFilter, serverOptions());
            default -> {
            }
        }
        page = 0;
        applyFilters(selectedId);
        scheduleWidgetRebuild();
    }

    /**
     * The list is null (all), then the three standard dimensions in fixed order, then any other
     * dimension ids found in loaded records, sorted naturally and skipping ones already listed.
     */
    private List<String> dimensionOptions() {
        List<String> options = new ArrayList<>();
        options.add(null);
        options.add(OVERWORLD);
        options.add(NETHER);
        options.add(END);
        allRecords.stream()
            .map(PanoramaRecord::dimension)
            .distinct()
            .sorted()
            .filter(dimension -> !options.contains(dimension))
            .forEach(options::add);
        return options;
    }

    /**
     * The list is null first, then the distinct server names in case-insensitive order; names that
     * differ only in case both stay, because distinct compares exactly.
     */
    private List<String> serverOptions() {
        List<String> options = new ArrayList<>();
        options.add(null);
        allRecords.stream()
            .map(PanoramaRecord::server)
            .distinct()
            .sorted(String.CASE_INSENSITIVE_ORDER)
            .forEach(options::add);
        return options;
    }

    /**
     * Returns the entry after current, wrapping at the end. A current missing from options gives
     * index -1 and so the first entry. Example: options [null, a, b] with current b gives (2 + 1)
     * % 3 = 0, which is null.
     */
    private static String nextValue(String current, List<String> options) {
        int index = options.indexOf(current);
        return options.get((index + 1) % options.size());
    }

    /**
     * The DATE label and the "all" cases use translation keys; a chosen dimension or server is
     * shown as literal text.
     */
    private class_2561 contextFilterLabel() {
        return switch (filterMode) {
            case DATE -> class_2561.method_43471(
                newestFirst
                    ? "panorama_studio.filter.date.newest"
                    : "panorama_studio.filter.date.oldest"
            );
            case DIMENSION -> dimensionFilter == null
                ? class_2561.method_43471("panorama_studio.filter.dimension.all")
                : class_2561.method_43470(friendlyDimension(dimensionFilter));
            case SERVER -> serverFilter == null
                ? class_2561.method_43471("panorama_studio.filter.server.all")
                : class_2561.method_43470(serverFilter);
        };
    }

    /**
     * Only the index changes here; the preview follows on the rebuild, because method_25426 calls
     * loadPreview.
     */
    private void select(int index) {
        selectedIndex = index;
        status = null;
        scheduleWidgetRebuild();
    }

    /**
     * Shows the started status at once and hands the capture to DorreLiaClient with success and
     * failure callbacks. Both callbacks clear captureWasBusy so the tick does not reload a second
     * time, and they rebuild only while field_22787.field_1755 still holds this screen.
     */
    private void capture() {
        status = class_2561.method_43471("panorama_studio.capture.started");
        DorreLiaClient.requestCapture(field_22787, record -> {
            captureWasBusy = false;
            status = class_2561.method_43469(
                "panorama_studio.capture.success",
                record.name()
            );
            // On success, switches to DATE mode, newest first, and reloads, selecting the new
            // record by id when it is in the filtered list; the dimension and server filters are
            // left as they are.
            filterMode = PanoramaFilters.Mode.DATE;
            newestFirst = true;
            reloadRecords(record.id());
            if (field_22787.field_1755 == this) {
                scheduleWidgetRebuild();
            }
        }, throwable -> {
            captureWasBusy = false;
            // Falls back to the exception's simple class name when it has no message, so the
            // status never shows null.
            String message = throwable.getMessage() == null
                ? throwable.getClass().getSimpleName()
                : throwable.getMessage();
            status = class_2561.method_43469(
                "panorama_studio.capture.failed",
                message
            );
            if (field_22787.field_1755 == this) {
                scheduleWidgetRebuild();
            }
        });
        // Rebuilds right away so the started status and the capture button's state show without
        // waiting.
        scheduleWidgetRebuild();
    }

    @Override
    public void method_25393() {
        // Reloads once, keeping the current selection, when the capture service has gone from busy
        // to idle since the previous tick.
        boolean busy = PanoramaCaptureService.getInstance().isBusy();
        if (captureWasBusy && !busy) {
            String selectedId = selected() == null ? null : selected().id();
            reloadRecords(selectedId);
            scheduleWidgetRebuild();
        }
        captureWasBusy = busy;
    }

    // Coalesces rebuild requests into a single deferred widget rebuild.
    private void scheduleWidgetRebuild() {
        // While a rebuild is pending, further requests return here, so a run of state changes
        // costs a single rebuild.
        if (rebuildScheduled) {
            return;
        }
        rebuildScheduled = true;
        // The deferred task clears the flag first so later requests can schedule again, and it
        // skips the rebuild if field_22787.field_1755 no longer holds this screen.
        field_22787.method_63588(() -> {
            rebuildScheduled = false;
            if (field_22787.field_1755 == this) {
                method_41843();
            }
        });
    }

    /**
     * Opens a name prompt filled with the current name. On confirm, library.rename returns the
     * updated record, and its id is what gets reselected.
     */
    private void rename() {
        PanoramaRecord record = selected();
        if (record == null) {
            return;
        }
        field_22787.method_1507(new PanoramaNameScreen(
            this,
            class_2561.method_43471("panorama_studio.rename.title"),
            class_2561.method_43471("panorama_studio.rename.prompt"),
            record.name(),
            class_2561.method_43471("panorama_studio.rename.action"),
            value -> {
                PanoramaRecord renamed = library.rename(record, value);
                reloadRecords(renamed.id());
                status = class_2561.method_43471("panorama_studio.rename.success");
            }
        ));
    }

    /**
     * Deletion happens only after PanoramaDeleteScreen runs the callback; reloading with a null id
     * makes the selection fall back to the first remaining record.
     */
    private void delete() {
        PanoramaRecord record = selected();
        if (record == null) {
            return;
        }
        field_22787.method_1507(new PanoramaDeleteScreen(this, record.name(), () -> {
            library.delete(record);
            reloadRecords(null);
            status = class_2561.method_43469("panorama_studio.delete.success", record.name());
        }));
    }

    /**
     * Prompts for a pack name, then exports asynchronously; the completion handler goes through
     * field_22787.execute before touching status.
     */
    private void makePack() {
        PanoramaRecord record = selected();
        if (record == null) {
            return;
        }
        field_22787.method_1507(new PanoramaNameScreen(
            this,
            class_2561.method_43471("panorama_studio.pack.title"),
            class_2561.method_43471("panorama_studio.pack.prompt"),
            record.name(),
            class_2561.method_43471("panorama_studio.pack.action"),
            value -> {
                status = class_2561.method_43471("panorama_studio.pack.creating");
                ResourcePackExporter.export(field_22787, library.folder(record), record, value)
                    .whenComplete((output, throwable) -> field_22787.execute(() -> {
                        if (throwable == null) {
                            status = class_2561.method_43469(
                                "panorama_studio.pack.success",
                                output.getFileName().toString()
                            );
                        } else {
                            // A CompletionException wrapper is unwrapped so the status shows the
                            // underlying cause's message.
                            Throwable cause = throwable instanceof CompletionException
                                && throwable.getCause() != null
                                ? throwable.getCause()
                                : throwable;
                            String message = cause.getMessage() == null
                                ? cause.getClass().getSimpleName()
                                : cause.getMessage();
                            status = class_2561.method_43469(
                                "panorama_studio.pack.failed",
                                message
                            );
                        }
                    }));
            }
        ));
    }

    /**
     * Keeps the existing texture when it already belongs to the selected record; otherwise it
     * releases it and registers a new one from library.preview. The texture path is the unsigned
     * hexadecimal form of the record id's hash code.
     */
    private void loadPreview() {
        PanoramaRecord record = selected();
        if (record == null) {
            releasePreview();
            return;
        }
        if (previewId != null && record.id().equals(previewRecordId)) {
            return;
        }
        releasePreview();
        try {
            class_2960 id = class_2960.method_60655(
                DorreLiaClient.MOD_ID,
                "preview/" + Integer.toUnsignedString(record.id().hashCode(), 16)
            );
            // The stream is closed by try-with-resources once the image has been read from it.
            try (InputStream input = Files.newInputStream(library.preview(record))) {
                class_1011 image = class_1011.method_4309(input);
                // The finally block closes the image only while this method still owns it; after
                // the handoff the local is nulled, so it is not closed here.
                try {
                    previewWidth = image.method_4307();
                    previewHeight = image.method_4323();
                    class_1043 texture =
                        new class_1043(() -> "Panorama Studio preview", image);
                    // The texture now owns the image.
                    image = null;
                    try {
                        field_22787.method_1531().method_4616(id, texture);
                        previewId = id;
                        previewRecordId = record.id();
                    } catch (RuntimeException | Error throwable) {
                        texture.close();
                        throw throwable;
                    }
                } finally {
                    if (image != null) {
                        image.close();
                    }
                }
            }
        } catch (Exception exception) {
            // Any load failure is logged and leaves no preview, so the render step draws the
            // placeholder instead.
            DorreLiaClient.LOGGER.warn(
                "Could not load panorama preview",
                exception
            );
            previewId = null;
            previewWidth = 0;
            previewHeight = 0;
        }
    }

    /**
     * Unregisters the texture if one is held and resets every preview field; with nothing held it
     * only resets the fields.
     */
    private void releasePreview() {
        if (previewId != null) {
            field_22787.method_1531().method_4615(previewId);
            previewId = null;
        }
        previewRecordId = null;
        previewWidth = 0;
        previewHeight = 0;
    }

    @Override
    public void method_25394(
        class_332 graphics,
        int mouseX,
        int mouseY,
        float delta
    ) {
        // This uses 6 above the action area where the build step uses 12, so the panels reach
        // slightly below the widget layout's bottom.
        int contentBottom = actionAreaTop() - 6;
        int left = 18;
        int listWidth = listWidth();
        int previewLeft = left + listWidth + 10;
        int previewRight = field_22789 - 18;
        // Each panel is drawn twice: first with corner coordinates and a translucent colour, then
        // with origin, width and height and an opaque colour.
        graphics.method_25294(
            left, CONTENT_TOP, left + listWidth, contentBottom, 0xB0181B24
        );
        graphics.method_73198(
            left, CONTENT_TOP, listWidth, contentBottom - CONTENT_TOP, 0xFF365F7B
        );
        graphics.method_25294(
            previewLeft, CONTENT_TOP, previewRight, contentBottom, 0xB0181B24
        );
        graphics.method_73198(
            previewLeft,
            CONTENT_TOP,
            previewRight - previewLeft,
            contentBottom - CONTENT_TOP,
            0xFF4B90C8
        );

        graphics.method_27534(field_22793, field_22785, field_22789 / 2, 18, 0xFFFFFFFF);
        // A single total is shown when the filters keep every record; otherwise the text reads
        // filtered of total.
        class_2561 count = records.size() == allRecords.size()
            ? class_2561.method_43469("panorama_studio.gallery.count", allRecords.size())
            : class_2561.method_43469(
                "panorama_studio.gallery.filtered_count",
                records.size(),
                allRecords.size()
            );
        graphics.method_27535(field_22793, count, left + 10, 29, 0xFF9CC8E8);

        PanoramaRecord record = selected();
        // With no selection, the message tells an empty library apart from one where the filters
        // match nothing.
        if (record == null) {
            class_2561 emptyMessage = class_2561.method_43471(
                allRecords.isEmpty()
                    ? "panorama_studio.gallery.empty"
                    : "panorama_studio.gallery.no_matches"
            );
            // Math.max keeps the width positive on very narrow windows, so fitText never gets a
            // negative limit.
            int messageWidth = Math.max(1, previewRight - previewLeft - 16);
            graphics.method_25300(
                field_22793,
                fitText(emptyMessage.getString(), messageWidth),
                (previewLeft + previewRight) / 2,
                (CONTENT_TOP + contentBottom) / 2,
                0xFFB9C8D3
            );
        } else {
            Bounds image = previewBounds();
            // Draws the whole source image scaled into the preview bounds when a texture is
            // loaded; otherwise it fills a dark placeholder of the same size.
            if (previewId != null && previewWidth > 0 && previewHeight > 0) {
                graphics.method_25302(
                    class_10799.field_56883,
                    previewId, image.x(), image.y(), 0.0F, 0.0F,
                    image.width(), image.height(), previewWidth,
                    previewHeight, previewWidth, previewHeight
                );
            } else {
                graphics.method_25294(
                    image.x(), image.y(), image.x() + image.width(),
                    image.y() + image.height(), 0xFF0D1016
                );
            }
            graphics.method_73198(
                image.x(), image.y(), image.width(), image.height(), 0xFF6EB6E6
            );
            int infoY = image.y() + image.height() + 10;
            int infoWidth = Math.max(1, previewRight - previewLeft - 24);
            String name = record.name();
            // capturedAt must be an ISO-8601 instant string; Instant.parse throws for any other
            // form.
            String capturedAt = DISPLAY_TIME.format(
                Instant.parse(record.capturedAt())
            );
            String source = record.server() + " · " + friendlyDimension(record.dimension());
            // Locale.ROOT keeps a dot as the decimal separator whatever the user's locale.
            String position = String.format(
                Locale.ROOT,
                "%.1f, %.1f, %.1f · %d px faces",
                record.position().x(),
                record.position().y(),
                record.position().z(),
                record.faceSize()
            );
            graphics.method_25303(
                field_22793,
                fitText(name, infoWidth),
                previewLeft + 12,
                infoY,
                0xFFFFFFFF
            );
            graphics.method_25303(
                field_22793,
                fitText(capturedAt, infoWidth),
                previewLeft + 12,
                infoY + 13,
                0xFFB9C8D3
            );
            graphics.method_25303(
                field_22793,
                fitText(source, infoWidth),
                previewLeft + 12,
                infoY + 26,
                0xFF9CC8E8
            );
            graphics.method_25303(
                field_22793,
                fitText(position, infoWidth),
                previewLeft + 12,
                infoY + 39,
                0xFF9CC8E8
            );
            // The four full lines appear as a tooltip only when at least one was cut. The hover
            // band runs from 3 above the first line to 52 below its top, covering the four lines
            // spaced 13 apart.
            boolean metadataTruncated = field_22793.method_1727(name) > infoWidth
                || field_22793.method_1727(capturedAt) > infoWidth
                || field_22793.method_1727(source) > infoWidth
                || field_22793.method_1727(position) > infoWidth;
            if (metadataTruncated
                && mouseX >= previewLeft + 8
                && mouseX < previewRight - 8
                && mouseY >= infoY - 3
                && mouseY < infoY + 52) {
                graphics.method_51434(
                    field_22793,
                    List.of(
                        class_2561.method_43470(name),
                        class_2561.method_43470(capturedAt),
                        class_2561.method_43470(source),
                        class_2561.method_43470(position)
                    ),
                    mouseX,
                    mouseY
                );
            }
            // The hover hint over the image matches the click handling, which opens the viewer for
            // clicks inside the same bounds.
            if (image.contains(mouseX, mouseY)) {
                graphics.method_71276(
                    class_2561.method_43471("panorama_studio.gallery.open_viewer"),
                    mouseX,
                    mouseY
                );
            }
        }
        // The status is centred between the left margin and the delete button; Math.max keeps at
        // least one pixel of width.
        if (status != null) {
            String statusText = status.getString();
            Bounds deleteBounds = deleteBounds();
            int statusLeft = 18;
            int statusRight = Math.max(statusLeft + 1, deleteBounds.x() - 8);
            int statusWidth = statusRight - statusLeft;
            int statusX = statusLeft + statusWidth / 2;
            int statusY = deleteBounds.y() + 6;
            graphics.method_25300(
                field_22793,
                fitText(statusText, statusWidth),
                statusX,
                statusY,
                0xFF8FD694
            );
            // When the status was cut, hovering its line shows the full text.
            if (field_22793.method_1727(statusText) > statusWidth
                && mouseY >= statusY - 2
                && mouseY < statusY + 11) {
                graphics.method_71276(
                    status,
                    mouseX,
                    mouseY
                );
            }
        }
        // Called last, so the widgets are drawn over the panels and text.
        super.method_25394(graphics, mouseX, mouseY, delta);
    }

    @Override
    public boolean method_25402(class_11909 event, boolean doubleClick) {
        // Widgets get the click first; only when none handled it is the preview area checked.
        if (super.method_25402(event, doubleClick)) {
            return true;
        }
        PanoramaRecord record = selected();
        // Button 0 inside the preview bounds opens PanoramaViewerScreen. If building it throws,
        // the message becomes the status and the click still counts as handled.
        if (event.method_74245() == 0
            && record != null
            && previewBounds().contains(event.comp_4798(), event.comp_4799())) {
            try {
                field_22787.method_1507(new PanoramaViewerScreen(
                    this,
                    library.folder(record),
                    record
                ));
            } catch (Exception exception) {
                status = class_2561.method_43470(exception.getMessage() == null
                    ? exception.getClass().getSimpleName()
                    : exception.getMessage());
            }
            return true;
        }
        return false;
    }

    @Override
    public void method_25432() {
        // Drops the preview texture and resets its fields in this override.
        releasePreview();
    }

    @Override
    public void method_25419() {
        // Shows parent again instead of leaving an empty screen.
        field_22787.method_1507(parent);
    }

    /**
     * Returns null for -1 and for any index left stale after records shrank.
     */
    private PanoramaRecord selected() {
        return selectedIndex >= 0 && selectedIndex < records.size()
            ? records.get(selectedIndex)
            : null;
    }

    /**
     * Linear search by id; when the id is null or no longer listed, it falls back to the first
     * record, or to -1 for an empty list.
     */
    private int findRecord(String id) {
        if (id != null) {
            for (int i = 0; i < records.size(); i++) {
                if (records.get(i).id().equals(id)) {
                    return i;
                }
            }
        }
        return records.isEmpty() ? -1 : 0;
    }

    /**
     * Fits 24-pixel rows between y 80 and 28 above contentBottom, clamped to 1 to MAX_PAGE_SIZE.
     * Example: on a wide window 300 tall, contentBottom is 262 - 12 = 250 and (250 - 108) / 24 =
     * 5; on a narrow window 240 tall it gives (166 - 108) / 24 = 2.
     */
    private int pageSize() {
        int contentBottom = actionAreaTop() - 12;
        return Math.clamp((contentBottom - 80 - 28) / 24, 1, MAX_PAGE_SIZE);
    }

    /**
     * Ceiling division with a minimum of one page, so an empty list still has page 0. Example: 11
     * records at 5 per page give (11 + 4) / 5 = 3.
     */
    private int pageCount() {
        int pageSize = pageSize();
        return Math.max(1, (records.size() + pageSize - 1) / pageSize);
    }

    /**
     * A third of the window width, held between 180 and 280.
     */
    private int listWidth() {
        return Math.min(280, Math.max(180, field_22789 / 3));
    }

    /**
     * The image is as wide as the inner panel or twice the available height, whichever is smaller,
     * and half as tall, centred horizontally at y 57. Example: width 900 and height 500 give
     * previewLeft 308, innerWidth 550, maximumHeight 322, so the image is 550 by 275 at x 320.
     */
    private Bounds previewBounds() {
        int contentBottom = actionAreaTop() - 6;
        // 28 is the list's left margin 18 plus the 10-pixel gap, matching previewLeft in the
        // render step.
        int previewLeft = 28 + listWidth();
        int previewRight = field_22789 - 18;
        int innerWidth = Math.max(1, previewRight - previewLeft - 24);
        int maximumHeight = Math.max(1, contentBottom - CONTENT_TOP - 92);
        // Equirectangular previews are twice as wide as they are tall.
        int imageWidth = Math.max(1, Math.min(innerWidth, maximumHeight * 2));
        int imageHeight = Math.max(1, imageWidth / 2);
        return new Bounds(
            previewLeft + (previewRight - previewLeft - imageWidth) / 2,
            57,
            imageWidth,
            imageHeight
        );
    }

    private int actionAreaTop() {
        // Below 720 pixels of width the six actions wrap into two rows of three, so the area
        // starts higher to leave room for both rows.
        return field_22789 < 720 ? field_22790 - 62 : field_22790 - 38;
    }

    /**
     * Lays the actions out in a grid between 18-pixel margins with 6-pixel gaps, each button at
     * least 48 wide. Example: width 400 gives 3 columns of (364 - 12) / 3 = 117; index 4 lands in
     * row 1, column 1, at x 141, 24 below actionAreaTop.
     */
    private Bounds actionBounds(int index) {
        int columns = field_22789 < 720 ? 3 : 6;
        int gap = 6;
        int available = field_22789 - 36;
        int buttonWidth = Math.max(48, (available - gap * (columns - 1)) / columns);
        int row = index / columns;
        int column = index % columns;
        return new Bounds(
            18 + column * (buttonWidth + gap),
            actionAreaTop() + row * 24,
            buttonWidth,
            20
        );
    }

    /**
     * Shares the close button's column and width, one row above the action area.
     */
    private Bounds deleteBounds() {
        Bounds done = actionBounds(5);
        return new Bounds(done.x(), actionAreaTop() - 28, done.width(), 20);
    }

    /**
     * Dimension ids other than the three known ones are returned unchanged.
     */
    private static String friendlyDimension(String dimension) {
        return switch (dimension) {
            case OVERWORLD -> "Overworld";
            case NETHER -> "Nether";
            case END -> "The End";
            default -> dimension;
        };
    }

    private static PanoramaFilters.Mode nextFilterMode(PanoramaFilters.Mode mode) {
        PanoramaFilters.Mode[] values = PanoramaFilters.Mode.values();
        // Wraps from the last mode back to the first.
        return values[(mode.ordinal() + 1) % values.length];
    }

    /**
     * Returns the text unchanged when it fits; otherwise it trims it to leave room for an
     * ellipsis, and returns an empty string if even the ellipsis is too wide.
     */
    private String fitText(String value, int maximumWidth) {
        if (field_22793.method_1727(value) <= maximumWidth) {
            return value;
        }
        String ellipsis = "…";
        if (field_22793.method_1727(ellipsis) > maximumWidth) {
            return "";
        }
        return field_22793.method_27523(
            value,
            Math.max(0, maximumWidth - field_22793.method_1727(ellipsis))
        ) + ellipsis;
    }

    private class_2561 filterModeLabel() {
        // This switch expression has no default, so it must cover every mode; adding a value to
        // PanoramaFilters.Mode needs a case here and in contextFilterLabel.
        return class_2561.method_43471(switch (filterMode) {
            case DATE -> "panorama_studio.filter.mode.date";
            case DIMENSION -> "panorama_studio.filter.mode.dimension";
            case SERVER -> "panorama_studio.filter.mode.server";
        });
    }

    @Environment(EnvType.CLIENT)
    private record Bounds(int x, int y, int width, int height) {
        private boolean contains(double mouseX, double mouseY) {
            return mouseX >= x
                && mouseX < x + width
                && mouseY >= y
                && mouseY < y + height;
        }
    }
}
