/*
 * Shows one captured panorama as a draggable cube-map view, with a header naming the capture and a
 * footer holding reset and back buttons. loadCubeMap submits the face read to the executor from
 * class_156.method_27958(), and the outcome reaches completeCubeMapLoad through
 * field_22787.execute, which either registers the texture and builds cubeMap or stores error.
 * loadingTexture doubles as a token: a completion applies only while it still matches, and
 * method_25432 clears it, so a load finishing after teardown frees only its own resources.
 * Button-0 drags change yaw and pitch, which method_25394 hands to the cube map each frame.
 */
package dev.dorrelia.gui;

import dev.dorrelia.DorreLiaClient;
import dev.dorrelia.data.PanoramaRecord;
import dev.dorrelia.render.FileCubeMapTexture;

import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10539;
import net.minecraft.class_11909;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5244;
import net.minecraft.class_751;

@Environment(EnvType.CLIENT)
public final class PanoramaViewerScreen extends class_437 {
	/**
	 * Localized medium-length date and time in the system zone; a zone is needed because
	 * record.capturedAt() is parsed as an Instant, which carries none.
	 */
	private static final DateTimeFormatter DISPLAY_TIME = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM).withLocale(Locale.getDefault()).withZone(ZoneId.systemDefault());

	private final class_437 parent;
	private final Path captureFolder;
	private final PanoramaRecord record;
	/**
	 * Derived from the record id in loadCubeMap and released again in method_25432.
	 */
	private class_2960 textureId;
	private class_751 cubeMap;
	private class_2561 error;
	/**
	 * View angles passed to the cube map; yaw is wrapped by class_3532.method_15393 in
	 * method_25403 and pitch is held within -89 to 89.
	 */
	private float yaw;
	private float pitch;
	/**
	 * True only while a button-0 drag that began over a loaded cube map is in progress.
	 */
	private boolean looking;
	private boolean loading;
	/**
	 * Set by method_49589 and cleared by method_25432; completeCubeMapLoad applies a result only
	 * while it is true.
	 */
	private boolean active;
	/**
	 * Identity token of the load in flight; null when no load is pending.
	 */
	private FileCubeMapTexture loadingTexture;

	public PanoramaViewerScreen(class_437 parent, Path captureFolder, PanoramaRecord record) {
		super(class_2561.method_43469("panorama_studio.viewer.title", record.name()));
		this.parent = parent;
		this.captureFolder = captureFolder;
		this.record = record;
	}

	@Override
	protected void method_25426() {
		// loadCubeMap returns at once when a cube map, an error or a pending load already exists,
		// so repeated calls here start at most one load.
		loadCubeMap();
		// Two buttons at most 150 wide with a 6-pixel gap centred on field_22789 / 2; for
		// field_22789 = 200, buttonWidth is min(150, 170 / 2) = 85, putting reset at x = 12 and
		// the other at x = 103.
		int buttonWidth = Math.min(150, (this.field_22789 - 30) / 2);
		int y = this.field_22790 - 28;
		this.method_37063(class_4185.method_46430(class_2561.method_43471("panorama_studio.viewer.reset"), button -> {
			yaw = 0.0F;
			pitch = 0.0F;
		}).method_46434(this.field_22789 / 2 - buttonWidth - 3, y, buttonWidth, 20).method_46431());
		this.method_37063(class_4185.method_46430(class_5244.field_24334, button -> method_25419()).method_46434(this.field_22789 / 2 + 3, y, buttonWidth, 20).method_46431());
	}

	private void loadCubeMap() {
		if (cubeMap != null || error != null || loading) return;
		// The id path is the record id's hashCode in unsigned hex, so a hashCode of -1 gives
		// viewer/ffffffff with no minus sign.
		textureId = class_2960.method_60655(DorreLiaClient.MOD_ID, "viewer/" + Integer.toUnsignedString(record.id().hashCode(), 16));
		FileCubeMapTexture texture = new FileCubeMapTexture(textureId, captureFolder);
		loading = true;
		loadingTexture = texture;

		// Checked exceptions from method_65809 are wrapped in CompletionException so the supplier
		// can throw them; completeCubeMapLoad unwraps them again.
		CompletableFuture<class_10539> future = CompletableFuture.supplyAsync(() -> {
			try {
				return texture.method_65809(this.field_22787.method_1478());
			} catch (Exception exception) {
				throw new CompletionException(exception);
			}
		}, class_156.method_27958());
		// Success or failure alike is passed to completeCubeMapLoad through field_22787.execute,
		// so texture registration and field writes are not done from the executor.
		future.whenComplete((contents, throwable) -> this.field_22787.execute(() -> completeCubeMapLoad(texture, contents, throwable)));
	}

	private void completeCubeMapLoad(FileCubeMapTexture texture, class_10539 loadedContents, Throwable failure) {
		// Stale load: method_25432 has cleared loadingTexture or a newer load replaced it, so its
		// image and texture are closed and the screen is left untouched.
		if (loadingTexture != texture) {
			if (loadedContents != null) loadedContents.close();
			texture.close();
			return;
		}

		class_10539 contents = loadedContents;
		boolean registered = false;
		try {
			// Returning here still runs the finally block, which closes the unused image and
			// texture and clears loading, leaving error null so a later loadCubeMap call can try
			// again.
			if (!active || this.field_22787.field_1755 != this) return;
			// Unwraps the CompletionException added in loadCubeMap so the shown message is the
			// underlying cause's.
			if (failure != null) throw failure instanceof CompletionException && failure.getCause() != null ? failure.getCause() : failure;
			if (contents == null) throw new IllegalStateException("Panorama texture loading returned no image");
			// Clearing contents before method_65857 hands the image over to the texture, so the
			// finally block does not close it a second time.
			class_10539 applying = contents;
			contents = null;
			texture.method_65857(applying);
			this.field_22787.method_1531().method_4616(textureId, texture);
			// From here the texture is held by method_1531() under textureId; registered decides
			// how the finally block releases it.
			registered = true;
			cubeMap = new class_751(textureId);
		} catch (Throwable exception) {
			// Falls back to the exception's simple class name when it has no message; once error
			// is set, loadCubeMap never retries.
			error = class_2561.method_43469("panorama_studio.viewer.failed", exception.getMessage() == null ? exception.getClass().getSimpleName() : exception.getMessage());
			DorreLiaClient.LOGGER.warn("Could not open panorama viewer", exception);
		} finally {
			loading = false;
			loadingTexture = null;
			if (contents != null) contents.close();
			// If registration succeeded but building class_751 failed, the texture is released
			// through method_4615 under textureId; if it was never registered it is closed
			// directly; after success it is kept.
			if (cubeMap == null && registered && textureId != null) this.field_22787.method_1531().method_4615(textureId); else if (!registered) texture.close();
		}
	}

	/**
	 * Left empty; method_25394 covers the whole area itself with the cube map or an opaque fill.
	 */
	@Override
	public void method_25420(class_332 graphics, int mouseX, int mouseY, float delta) {
	}

	@Override
	public void method_25394(class_332 graphics, int mouseX, int mouseY, float delta) {
		// Passes pitch and the negated yaw; until a cube map exists the whole area is filled with
		// 0xFF080A0F.
		if (cubeMap != null) cubeMap.method_3156(this.field_22787, pitch, -yaw);
		else graphics.method_25294(0, 0, this.field_22789, this.field_22790, 0xFF080A0F);
		// Translucent bands behind the header, 42 high, and the footer buttons, 52 high.
		graphics.method_25294(0, 0, this.field_22789, 42, 0xB8000000);
		graphics.method_25294(0, this.field_22790 - 52, this.field_22789, this.field_22790, 0xB8000000);
		// Held at 1 or more so fitText gets a positive width even when field_22789 - 24 is zero or
		// less.
		int textWidth = Math.max(1, this.field_22789 - 24);
		String name = record.name();
		// capturedAt must be text Instant.parse accepts, otherwise this line throws on every
		// frame.
		String details = record.server() + " · " + friendlyDimension(record.dimension()) + " · " + DISPLAY_TIME.format(Instant.parse(record.capturedAt()));
		graphics.method_25300(this.field_22793, fitText(name, textWidth), this.field_22789 / 2, 8, 0xFFFFFFFF);
		graphics.method_25300(this.field_22793, fitText(details, textWidth), this.field_22789 / 2, 22, 0xFFD1E8F7);
		// The full name and details appear as a tooltip only when the pointer is in the header
		// band and at least one of them was cut by fitText.
		if (mouseY < 42 && (this.field_22793.method_1727(name) > textWidth || this.field_22793.method_1727(details) > textWidth)) {
			graphics.method_51434(this.field_22793, List.of(class_2561.method_43470(name), class_2561.method_43470(details)), mouseX, mouseY);
		}
		// An error replaces the loading text, and the hint near the footer shows only once loading
		// has ended without error.
		if (error != null) {
			String errorText = error.getString();
			graphics.method_25300(this.field_22793, fitText(errorText, textWidth), this.field_22789 / 2, this.field_22790 / 2, 0xFFFF7777);
			// The error tooltip needs a truncated message and the pointer within its text row,
			// from 2 above to 11 below field_22790 / 2.
			if (this.field_22793.method_1727(errorText) > textWidth && mouseY >= this.field_22790 / 2 - 2 && mouseY < this.field_22790 / 2 + 11) {
				graphics.method_71276(error, mouseX, mouseY);
			}
		}
		else if (loading) graphics.method_27534(this.field_22793, class_2561.method_43471("panorama_studio.viewer.loading"), this.field_22789 / 2, this.field_22790 / 2, 0xFFFFFFFF);
		else graphics.method_27534(this.field_22793, class_2561.method_43471("panorama_studio.viewer.hint"), this.field_22789 / 2, this.field_22790 - 46, 0xFFFFFFFF);
		// Called last so the buttons draw above the header and footer bands.
		super.method_25394(graphics, mouseX, mouseY, delta);
	}

	@Override
	public boolean method_25402(class_11909 event, boolean doubleClick) {
		// Buttons get the click first; only an unclaimed button-0 press starts a drag, and only
		// once the cube map exists.
		if (super.method_25402(event, doubleClick)) return true;
		if (event.method_74245() == 0 && cubeMap != null) {
			looking = true;
			return true;
		}
		return false;
	}

	@Override
	public boolean method_25403(class_11909 event, double deltaX, double deltaY) {
		if (looking && event.method_74245() == 0) {
			// 0.3 per unit of drag, so deltaX = 100 adds 30 to yaw; pitch is clamped to -89..89.
			yaw = class_3532.method_15393(yaw + (float)deltaX * 0.3F);
			pitch = class_3532.method_15363(pitch + (float)deltaY * 0.3F, -89.0F, 89.0F);
			return true;
		}
		return super.method_25403(event, deltaX, deltaY);
	}

	@Override
	public boolean method_25406(class_11909 event) {
		// Only a button-0 release that ends a drag is consumed here; anything else goes to super.
		if (event.method_74245() == 0 && looking) {
			looking = false;
			return true;
		}
		return super.method_25406(event);
	}

	@Override
	public void method_49589() {
		active = true;
	}

	@Override
	public void method_25432() {
		active = false;
		// Clearing loadingTexture marks any load still in flight as stale, so its completion
		// closes its own image and texture instead of registering them.
		FileCubeMapTexture pendingTexture = loadingTexture;
		loadingTexture = null;
		loading = false;
		if (pendingTexture != null) pendingTexture.close();
		// The cube map is closed first, then textureId is removed from field_22787.method_1531()
		// via method_4615 and forgotten.
		if (cubeMap != null) {
			cubeMap.close();
			cubeMap = null;
		}
		if (textureId != null) {
			this.field_22787.method_1531().method_4615(textureId);
			textureId = null;
		}
	}

	@Override
	public void method_25419() {
		// Returns to the screen passed to the constructor.
		this.field_22787.method_1507(parent);
	}

	/**
	 * Turns the three vanilla dimension ids into short labels; any other id is shown unchanged.
	 */
	private static String friendlyDimension(String dimension) {
		return switch (dimension) {
			case "minecraft:overworld" -> "Overworld";
			case "minecraft:the_nether" -> "Nether";
			case "minecraft:the_end" -> "The End";
			default -> dimension;
		};
	}

	private String fitText(String value, int maximumWidth) {
		// Text that fits is returned as is; otherwise method_27523 cuts it to maximumWidth minus
		// the ellipsis width, e.g. 100 - 6 = 94 for a 6-wide ellipsis, and the ellipsis is
		// appended.
		if (this.field_22793.method_1727(value) <= maximumWidth) return value;
		String ellipsis = "…";
		// When even the ellipsis alone is too wide, nothing is drawn.
		if (this.field_22793.method_1727(ellipsis) > maximumWidth) return "";
		return this.field_22793.method_27523(value, Math.max(0, maximumWidth - this.field_22793.method_1727(ellipsis))) + ellipsis;
	}
}
