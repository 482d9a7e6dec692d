/*
 * Takes a cube panorama from the running client and saves its faces, a stitched preview and
 * metadata into a new library folder. capture checks that a world is joined and claims a single
 * busy flag, then builds metadata from the camera position. A CaptureSequence switches the
 * renderer, window and main target to a square size, points the camera at each face in turn,
 * renders it and queues a readback. Each readback is written to face_N.png on the executor from
 * class_156.method_27958. Once every write settles, finishCapture blends the seams, rewrites the
 * faces, writes a preview and records the capture, and busy is cleared whichever way the returned
 * future ends.
 */
package dev.dorrelia.capture;

import dev.dorrelia.DorreLiaClient;
import dev.dorrelia.compat.EntityCullingCompat;
import dev.dorrelia.compat.FlawlessFramesCompat;
import dev.dorrelia.config.ConfigManager;
import dev.dorrelia.config.PanoramaConfig;
import dev.dorrelia.data.PanoramaLibrary;
import dev.dorrelia.data.PanoramaMetadata;
import dev.dorrelia.data.PanoramaRecord;
import dev.dorrelia.image.CubemapSeamBlender;
import dev.dorrelia.image.CubemapStitcher;
import dev.dorrelia.mixin.client.CameraAccessor;
import dev.dorrelia.mixin.client.GameRendererAccessor;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1011;
import net.minecraft.class_12335;
import net.minecraft.class_156;
import net.minecraft.class_243;
import net.minecraft.class_276;
import net.minecraft.class_310;
import net.minecraft.class_318;
import net.minecraft.class_4184;
import net.minecraft.class_638;
import net.minecraft.class_642;
import net.minecraft.class_757;
import net.minecraft.class_9779;

import org.joml.Vector3f;

@Environment(EnvType.CLIENT)
public final class PanoramaCaptureService {
    /**
     * Gives the display name, using hyphens rather than colons in the time part; it formats in the
     * system time zone.
     */
    private static final DateTimeFormatter DEFAULT_NAME =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH-mm-ss", Locale.ROOT).withZone(ZoneId.systemDefault());
    private static final PanoramaCaptureService INSTANCE = new PanoramaCaptureService();

    /**
     * Guards against overlapping captures; only capture sets it, and it is cleared in capture's
     * completion callback or its catch block.
     */
    private final AtomicBoolean busy = new AtomicBoolean();

    private PanoramaCaptureService() {
    }

    public static PanoramaCaptureService getInstance() {
        return INSTANCE;
    }

    public boolean isBusy() {
        return busy.get();
    }

    /**
     * The whole render sequence runs synchronously inside this call; only the PNG writes and
     * finishCapture run later on the executor. The call fails at once, without touching busy, when
     * field_1724 or field_1687 is null.
     */
    public CompletableFuture<PanoramaRecord> capture(class_310 minecraft) {
        if (minecraft.field_1724 == null || minecraft.field_1687 == null) {
            return CompletableFuture.failedFuture(new IllegalStateException("Join a world before taking a panorama"));
        }
        // compareAndSet lets exactly one caller win; a second call while a capture is in flight
        // gets a failed future and leaves the winner's flag alone.
        if (!busy.compareAndSet(false, true)) {
            return CompletableFuture.failedFuture(new IllegalStateException("A panorama is already being processed"));
        }

        PanoramaConfig config = ConfigManager.get();
        config.validate();
        PanoramaLibrary library = new PanoramaLibrary(minecraft);
        Instant capturedAt = Instant.now();
        // Second-resolution timestamp plus the first 8 characters of a random UUID, so two
        // captures in the same second still get distinct ids; the id is 24 characters long, e.g.
        // yyyyMMdd-HHmmss, a dash, then 8 characters.
        String id = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss", Locale.ROOT)
                .withZone(ZoneId.systemDefault())
                .format(capturedAt)
                + "-" + UUID.randomUUID().toString().substring(0, 8);
        try {
            Path folder = library.createCaptureFolder(id);
            minecraft.field_1773.method_76295(class_9779.field_51956); // Refresh the camera before reading its position.
            class_243 cameraPosition = minecraft.field_1773.method_19418().method_71156();
            PanoramaMetadata metadata = captureMetadata(minecraft, id, capturedAt, config.faceResolution, cameraPosition);

            boolean iris = FabricLoader.getInstance().isModLoaded("iris");
            // With the iris mod loaded, at least one warm-up frame is forced: a configured 0
            // becomes 1, giving two render passes per face. Without it the value is used as is,
            // and 0 gives a single pass.
            int warmupFrames = iris ? Math.max(1, config.warmupFramesPerFace) : config.warmupFramesPerFace;
            CaptureSettings settings = new CaptureSettings(
                    config.faceResolution,
                    config.supersampling,
                    warmupFrames
            );
            // finishCapture runs only after all face writes have settled; whenComplete clears busy
            // and logs, but passes the original result or exception through to the caller
            // unchanged.
            return renderFaces(minecraft, folder, settings)
                    .thenApplyAsync(unused -> finishCapture(library, folder, metadata), class_156.method_27958())
                    .whenComplete((record, throwable) -> {
                        busy.set(false);
                        if (throwable != null) {
                            DorreLiaClient.LOGGER.error("Panorama capture failed", throwable);
                        }
                    });
        } catch (Throwable throwable) {
            // Reached when folder creation, the camera read or metadata building throws; no
            // whenComplete has been attached yet, so busy must be cleared here.
            busy.set(false);
            return CompletableFuture.failedFuture(throwable);
        }
    }

    private CompletableFuture<Void> renderFaces(class_310 minecraft, Path folder, CaptureSettings settings) {
        CaptureSequence sequence = new CaptureSequence(minecraft, folder, settings);
        sequence.start();
        return sequence.completion;
    }

    /**
     * Each step has its own try, so one failure is only logged and the later steps still run. The
     * final camera refresh is skipped when the player or level is already gone.
     */
    private static void restoreState(
            class_310 minecraft,
            class_757 gameRenderer,
            class_276 target,
            int windowWidth,
            int windowHeight,
            int targetWidth,
            int targetHeight,
            boolean blockOutline,
            class_12335 panoramicParameters,
            class_4184 camera,
            class_243 cameraPosition,
            float cameraYaw,
            float cameraPitch
    ) {
        try {
            gameRenderer.method_76543(panoramicParameters);
        } catch (Throwable throwable) {
            DorreLiaClient.LOGGER.error("Could not restore panorama render parameters", throwable);
        }
        try {
            gameRenderer.method_35769(blockOutline);
        } catch (Throwable throwable) {
            DorreLiaClient.LOGGER.error("Could not restore the block outline setting", throwable);
        }
        try {
            minecraft.method_22683().method_35642(windowWidth);
            minecraft.method_22683().method_35643(windowHeight);
        } catch (Throwable throwable) {
            DorreLiaClient.LOGGER.error("Could not restore the window render dimensions", throwable);
        }
        try {
            target.method_1234(targetWidth, targetHeight);
        } catch (Throwable throwable) {
            DorreLiaClient.LOGGER.error("Could not restore the main render target", throwable);
        }
        try {
            ((CameraAccessor) camera).dorreLia$setPosition(cameraPosition);
            ((CameraAccessor) camera).dorreLia$setRotation(cameraYaw, cameraPitch);
        } catch (Throwable throwable) {
            DorreLiaClient.LOGGER.error("Could not restore the render camera", throwable);
        }
        if (minecraft.field_1724 != null && minecraft.field_1687 != null) {
            try {
                gameRenderer.method_76295(class_9779.field_51956);
            } catch (Throwable throwable) {
                DorreLiaClient.LOGGER.error("Could not restore the render camera", throwable);
            }
        }
    }

    /**
     * Runs on the executor once every face file exists. ImageIO.read returns null when no reader
     * can decode a file, so that case is turned into an IOException. The faces are blended in
     * place and written back over the originals, so the saved faces match the preview.
     * IOExceptions become UncheckedIOException so that the async stage fails.
     */
    private PanoramaRecord finishCapture(
            PanoramaLibrary library,
            Path folder,
            PanoramaMetadata metadata
    ) {
        try {
            BufferedImage[] faces = new BufferedImage[CubemapStitcher.FACE_COUNT];
            for (int i = 0; i < faces.length; i++) {
                faces[i] = ImageIO.read(folder.resolve("face_" + i + ".png").toFile());
                if (faces[i] == null) {
                    throw new IOException("Could not decode cube face " + i);
                }
            }
            CubemapSeamBlender.blend(faces);
            for (int i = 0; i < faces.length; i++) {
                if (!ImageIO.write(faces[i], "PNG", folder.resolve("face_" + i + ".png").toFile())) {
                    throw new IOException("No PNG writer is available");
                }
                // Downscale large faces before stitching the preview.
                if (faces[i].getWidth() > 1024) {
                    // Only the in-memory copy used for stitching shrinks, because the full-size
                    // face was already written above; a 2048 face is stitched at 1024×1024 while
                    // the file on disk stays 2048.
                    faces[i] = resize(faces[i], 1024);
                }
            }
            BufferedImage preview = CubemapStitcher.stitch(faces);
            if (!ImageIO.write(preview, "PNG", folder.resolve(PanoramaLibrary.PREVIEW_FILE).toFile())) {
                throw new IOException("No PNG writer is available");
            }
            // Metadata is written last, after every image write has succeeded.
            library.write(folder, metadata);
            // The record refers to the folder by its last path element.
            return new PanoramaRecord(metadata, folder.getFileName().toString());
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /**
     * Draws the source scaled into a size×size ARGB image with bicubic interpolation, so a
     * non-square source gets stretched; the graphics context is disposed even if drawing throws.
     */
    private static BufferedImage resize(BufferedImage source, int size) {
        BufferedImage resized = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = resized.createGraphics();
        try {
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            graphics.drawImage(source, 0, 0, size, size, null);
        } finally {
            graphics.dispose();
        }
        return resized;
    }

    /**
     * Collects the id, the display name, Instant.toString of the capture time, the source label, a
     * string from the current level, the three camera coordinates and the face size.
     */
    private static PanoramaMetadata captureMetadata(
            class_310 minecraft,
            String id,
            Instant capturedAt,
            int faceSize,
            class_243 cameraPosition
    ) {
        return new PanoramaMetadata(
                id,
                "Panorama " + DEFAULT_NAME.format(capturedAt),
                capturedAt.toString(),
                sourceLabel(minecraft),
                minecraft.field_1687.method_27983().method_29177().toString(),
                new PanoramaMetadata.Position(cameraPosition.field_1352, cameraPosition.field_1351,
                        cameraPosition.field_1350),
                faceSize
        );
    }

    /**
     * If method_1542 is true, the world name from method_1576 is used when it is non-blank,
     * otherwise plain "Singleplayer". If not, field_3752 of the server data is used when
     * non-blank, with field_3761 as the fallback; null server data gives "Unknown server".
     */
    private static String sourceLabel(class_310 minecraft) {
        if (minecraft.method_1542()) {
            if (minecraft.method_1576() != null) {
                String worldName = minecraft.method_1576().method_27728().method_150();
                if (worldName != null && !worldName.isBlank()) {
                    return "Singleplayer — " + worldName;
                }
            }
            return "Singleplayer";
        }
        class_642 serverData = minecraft.method_1558();
        if (serverData == null) {
            return "Unknown server";
        }
        return serverData.field_3752 != null && !serverData.field_3752.isBlank()
                ? serverData.field_3752 : serverData.field_3761;
    }

    /**
     * Holds the per-capture values, so the sequence never rereads the config; the warm-up count
     * already has the iris adjustment applied.
     */
    @Environment(EnvType.CLIENT)
    private record CaptureSettings(int faceResolution, int supersampling, int warmupFramesPerFace) {
    }

    /**
     * One-shot object: start must be called once, and completion settles only after every per-face
     * write future has settled.
     */
    @Environment(EnvType.CLIENT)
    private static final class CaptureSequence {
        private static final int FACE_COUNT = CubemapStitcher.FACE_COUNT;

        private final class_310 minecraft;
        private final Path folder;
        private final CaptureSettings settings;
        private final CompletableFuture<Void> completion = new CompletableFuture<>();
        /**
         * Each entry is completed by its face's write, or by finishAfterWrites for faces that were
         * never queued, so allOf cannot wait forever on a face that was never read back.
         */
        @SuppressWarnings("unchecked")
        private final CompletableFuture<Void>[] writes = new CompletableFuture[FACE_COUNT];

        private class_757 gameRenderer;
        private class_4184 camera;
        private class_276 target;
        private class_638 level;
        private CaptureGeometry geometry;
        private class_243 basePosition;
        private float baseYaw;
        private Vector3f baseForward;
        /**
         * Null until prepare takes the snapshot and null again after restoring, so
         * restoreRenderState does nothing if prepare failed before the snapshot or if restore
         * already ran.
         */
        private RenderState renderState;
        private PanoramaCaptureContext.Session captureContext;
        private EntityCullingCompat.Session entityCulling;
        /**
         * Set before the compatibility hooks are touched, so closeCaptureScope still turns
         * FlawlessFrames off even if EntityCullingCompat.suspend throws.
         */
        private boolean compatibilityActive;
        /**
         * Number of faces whose readback was requested; faces at or beyond this index are
         * completed empty in finishAfterWrites.
         */
        private int queuedFaces;

        private CaptureSequence(class_310 minecraft, Path folder, CaptureSettings settings) {
            this.minecraft = minecraft;
            this.folder = folder;
            this.settings = settings;
            for (int face = 0; face < FACE_COUNT; face++) {
                writes[face] = new CompletableFuture<>();
            }
        }

        /**
         * Both paths restore the render state and then close the capture scope, using finally so
         * the scope closes even if restoring throws. The rendering failure, if any, is passed on
         * so it takes precedence over write failures.
         */
        private void start() {
            try {
                prepare();
                captureAllFaces();
            } catch (Throwable throwable) {
                try {
                    restoreRenderState();
                } finally {
                    closeCaptureScope();
                }
                finishAfterWrites(throwable);
                return;
            }

            try {
                restoreRenderState();
            } finally {
                closeCaptureScope();
            }
            finishAfterWrites(null);
        }

        /**
         * The snapshot is taken before anything is changed, so restoring returns the exact earlier
         * window, target, outline, camera and class_12335 values. Only then are the context and
         * compatibility hooks started, the block outline disabled, and the window and target
         * resized to the square renderSize.
         */
        private void prepare() {
            gameRenderer = minecraft.field_1773;
            camera = gameRenderer.method_19418();
            target = minecraft.method_1522();
            level = minecraft.field_1687;
            // Supplies the sizes and field of view used throughout: renderSize for the window and
            // target, readbackSize, cropSize and faceSize for writeFace, and fieldOfView for the
            // capture context.
            geometry = CaptureGeometry.calculate(settings.faceResolution, settings.supersampling);

            // Same refresh as in capture, so basePosition and baseYaw come from the current frame.
            gameRenderer.method_76295(class_9779.field_51956);
            basePosition = camera.method_71156();
            baseYaw = camera.method_19330();
            // Copied into a new vector, so turning the camera for later faces does not change the
            // forward vector used to build class_12335.
            baseForward = new Vector3f(camera.method_19335());
            renderState = new RenderState(
                    minecraft.method_22683().method_4489(),
                    minecraft.method_22683().method_4506(),
                    target.field_1482,
                    target.field_1481,
                    ((GameRendererAccessor) gameRenderer).dorreLia$getRenderBlockOutline(),
                    gameRenderer.method_76544(),
                    camera.method_71156(),
                    camera.method_19330(),
                    camera.method_19329()
            );

            captureContext = PanoramaCaptureContext.begin(geometry.fieldOfView());
            compatibilityActive = true;
            entityCulling = EntityCullingCompat.suspend();
            FlawlessFramesCompat.setActive(true);

            gameRenderer.method_35769(false);
            gameRenderer.method_76543(new class_12335(baseForward));
            minecraft.method_22683().method_35642(geometry.renderSize());
            minecraft.method_22683().method_35643(geometry.renderSize());
            target.method_1234(geometry.renderSize(), geometry.renderSize());
        }

        /**
         * Before each face, checks that a player exists and that the level is the same object
         * saved in prepare. Each face renders warmupFramesPerFace + 1 passes, e.g. 2 warm-ups give
         * 3 passes, and beginRenderPass is called before each one. The readback that follows may
         * deliver its image later, through onReadback.
         */
        private void captureAllFaces() {
            for (int face = 0; face < FACE_COUNT; face++) {
                if (minecraft.field_1724 == null || minecraft.field_1687 != level) {
                    throw new IllegalStateException("The world changed during panorama capture");
                }

                pointCameraAtFace(face);
                for (int pass = 0; pass <= settings.warmupFramesPerFace; pass++) {
                    captureContext.beginRenderPass();
                    gameRenderer.method_3188(class_9779.field_51956);
                }

                int capturedFace = face;
                class_318.method_71641(target, settings.supersampling, image -> onReadback(capturedFace, image));
                // Updated only after method_71641 returns, so if queuing throws, this face's
                // future is completed empty by finishAfterWrites.
                queuedFaces = face + 1;
            }
        }

        /**
         * Resets the position on every face. Faces 0 to 3 turn the yaw by 0, +90, +180 and −90
         * degrees at pitch 0; faces 4 and 5 keep the base yaw at pitch −90 and +90. With baseYaw
         * 30, face 3 gets yaw −60.
         */
        private void pointCameraAtFace(int face) {
            CameraAccessor accessor = (CameraAccessor) camera;
            accessor.dorreLia$setPosition(basePosition);
            float yaw = switch (face) {
                case 1 -> baseYaw + 90F;
                case 2 -> baseYaw + 180F;
                case 3 -> baseYaw - 90F;
                default -> baseYaw;
            };
            float pitch = face == 4 ? -90F : face == 5 ? 90F : 0F;
            accessor.dorreLia$setRotation(yaw, pitch);
        }

        /**
         * If submitting to the executor throws, writeFace never runs, so the image is closed here
         * and the face's future is failed in finally. Otherwise the write's outcome is copied into
         * writes[face] with wrappers stripped.
         */
        private void onReadback(int face, class_1011 image) {
            CompletableFuture<Void> write;
            try {
                write = CompletableFuture.runAsync(() -> writeFace(face, image), class_156.method_27958());
            } catch (Throwable throwable) {
                try {
                    image.close();
                } catch (Throwable closeFailure) {
                    // Throwable.addSuppressed rejects self-suppression, hence the identity check.
                    if (closeFailure != throwable) {
                        throwable.addSuppressed(closeFailure);
                    }
                } finally {
                    writes[face].completeExceptionally(throwable);
                }
                return;
            }
            write.whenComplete((unused, failure) -> {
                if (failure == null) {
                    writes[face].complete(null);
                } else {
                    writes[face].completeExceptionally(unwrap(failure));
                }
            });
        }

        /**
         * try-with-resources closes the image on every path. Anything other than a readbackSize
         * square is rejected. When no cropping is needed the image is saved directly; otherwise a
         * centred square is cut out, e.g. readback 1200 and crop 1000 give an offset of 100.
         * IOException is wrapped in CompletionException, which unwrap strips again later.
         */
        private void writeFace(int face, class_1011 image) {
            Path output = folder.resolve("face_" + face + ".png");
            try (image) {
                if (image.method_4307() != geometry.readbackSize() || image.method_4323() != geometry.readbackSize()) {
                    throw new IllegalStateException("Unexpected panorama readback size: " + image.method_4307()
                            + "x" + image.method_4323());
                }

                if (geometry.cropSize() == geometry.faceSize() && geometry.readbackSize() == geometry.faceSize()) {
                    image.method_4314(output);
                    return;
                }

                int cropOffset = (geometry.readbackSize() - geometry.cropSize()) / 2;
                try (class_1011 cropped = new class_1011(geometry.faceSize(), geometry.faceSize(), false)) {
                    image.method_4300(cropOffset, cropOffset, geometry.cropSize(), geometry.cropSize(), cropped);
                    cropped.method_4314(output);
                }
            } catch (IOException exception) {
                throw new CompletionException(exception);
            }
        }

        private void restoreRenderState() {
            if (renderState == null) {
                return;
            }

            PanoramaCaptureService.restoreState(
                    minecraft,
                    gameRenderer,
                    target,
                    renderState.windowWidth(),
                    renderState.windowHeight(),
                    renderState.targetWidth(),
                    renderState.targetHeight(),
                    renderState.blockOutline(),
                    renderState.panoramicParameters(),
                    camera,
                    renderState.cameraPosition(),
                    renderState.cameraYaw(),
                    renderState.cameraPitch()
            );
            // Cleared so that a second call does nothing.
            renderState = null;
        }

        /**
         * The context and the compatibility hooks are closed independently, and failures are only
         * logged, so completion can still settle. FlawlessFrames is switched off in finally even
         * when closing Entity Culling throws, and clearing compatibilityActive first makes that
         * part run at most once.
         */
        private void closeCaptureScope() {
            try {
                if (captureContext != null) {
                    captureContext.close();
                }
            } catch (Throwable throwable) {
                DorreLiaClient.LOGGER.error("Could not close the panorama render context", throwable);
            } finally {
                captureContext = null;
            }

            if (!compatibilityActive) {
                return;
            }

            compatibilityActive = false;
            try {
                if (entityCulling != null) {
                    entityCulling.close();
                }
            } catch (Throwable throwable) {
                DorreLiaClient.LOGGER.error("Could not restore Entity Culling after panorama capture", throwable);
            } finally {
                entityCulling = null;
                FlawlessFramesCompat.setActive(false);
            }
        }

        /**
         * Faces never queued are completed first so allOf can settle; e.g. if rendering throws at
         * face 3, futures 3 onward complete empty while the earlier ones wait for their writes.
         * The callback's own argument is ignored: each write is joined in turn so that every
         * failure is collected. The rendering failure, or else the first write failure, is primary
         * and later ones are added as suppressed, skipping the same instance.
         */
        private void finishAfterWrites(Throwable rendering) {
            for (int face = queuedFaces; face < FACE_COUNT; face++) {
                writes[face].complete(null);
            }
            CompletableFuture.allOf(writes).whenComplete((unused, ignored) -> {
                Throwable failure = rendering;
                for (CompletableFuture<Void> write : writes) {
                    try {
                        write.join();
                    } catch (CompletionException exception) {
                        Throwable writeFailure = unwrap(exception);
                        if (failure == null) {
                            failure = writeFailure;
                        } else if (failure != writeFailure) {
                            failure.addSuppressed(writeFailure);
                        }
                    }
                }
                if (failure == null) {
                    completion.complete(null);
                } else {
                    completion.completeExceptionally(failure);
                }
            });
        }

        /**
         * Peels nested CompletionException or ExecutionException layers down to their cause,
         * stopping at a wrapper whose cause is null and returning that wrapper.
         */
        private static Throwable unwrap(Throwable throwable) {
            Throwable current = throwable;
            while ((current instanceof CompletionException || current instanceof ExecutionException)
                    && current.getCause() != null) {
                current = current.getCause();
            }
            return current;
        }

        /**
         * Values read in prepare before anything changes, passed back to restoreState afterwards.
         */
        @Environment(EnvType.CLIENT)
        private record RenderState(
                int windowWidth,
                int windowHeight,
                int targetWidth,
                int targetHeight,
                boolean blockOutline,
                class_12335 panoramicParameters,
                class_243 cameraPosition,
                float cameraYaw,
                float cameraPitch
        ) {
        }
    }
}
