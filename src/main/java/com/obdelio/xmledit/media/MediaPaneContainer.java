/*
 * Wraps a MediaPane and connects it to a MediaPlayer object on the Swing side. mediaChanged turns
 * a MediaInfo into a MediaObject by picking one source, and pushes it into the pane only when it
 * differs. Mouse, context-menu and drag-and-drop events are handled on the JavaFX thread. Each
 * call back into the player (size updates, element selection, object view, media-info editing) is
 * posted to the Swing event thread with SwingUtilities.invokeLater. Playback commands in the
 * context menu act directly on the pane's JavaFX player.
 */
package com.obdelio.xmledit.media;

import com.obdelio.util.FileUtil;
import com.obdelio.util.ObjectUtil;
import com.obdelio.util.URLUtil;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.Region;
import javafx.util.Duration;

import javax.swing.SwingUtilities;

final class MediaPaneContainer extends Region {
	/**
	 * {@code null/TRUE/FALSE} indicate respectively a media pane, an audio
	 * pane, a video pane.
	 */
	public final Boolean isAudioPane;

	public final MediaPlayer player;

	private MediaPane mediaPane;

	/**
	 * True until the first mediaChanged call, so that first call always reaches the pane.
	 */
	private boolean initialMediaObject;

	public MediaPaneContainer(Boolean isAudioPane, MediaPlayer player) {
		this.isAudioPane = isAudioPane;
		this.player = player;

		mediaPane = new MediaPane(isAudioPane);
		getChildren().add(mediaPane);
		initialMediaObject = true;

		// Reports each change in the pane's size to the player; the new width and height are
		// captured before posting to the Swing thread.
		mediaPane.boundsInLocalProperty().addListener((observable, oldBounds,
				newBounds) -> {
			double width = oldBounds.getWidth();
			double height = oldBounds.getHeight();
			double newW = newBounds.getWidth();
			double newH = newBounds.getHeight();
			if (width != newW || height != newH) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						player.updateSize(newW, newH);
					}
				});
			}
		});

		addEventFilter(MouseEvent.MOUSE_PRESSED, (event) -> {
			filterMousePressed(event);
		});

		setOnContextMenuRequested((event) -> {
			handleContextMenu(event);
		});

		setOnMouseClicked((event) -> {
			handleMouseClicked(event);
		});

		setOnDragOver((event) -> {
			handleDragOver(event);
		});

		setOnDragDropped((event) -> {
			handleDragDropped(event);
		});
	}

	////////////////////////////////////////////////////////////////////////
	// mediaChanged

	public void mediaChanged(MediaInfo info) {
		// After the first call, the pane's object is replaced only when ObjectUtil.equals reports
		// a difference, so an unchanged MediaInfo does not dispose and rebuild the playing media.
		MediaObject oldObject = mediaPane.getMediaObject();
		MediaObject newObject = toMediaObject(info, isAudioPane);
		if (initialMediaObject || !ObjectUtil.equals(oldObject, newObject)) {
			initialMediaObject = false;
			mediaPane.setMediaObject(newObject);
		}
	}

	/**
	 * Picks the first source with a supported type, else the first with any usable type. Declared
	 * types are dropped when they do not match the pane kind; a generic pane (null) keeps every
	 * declared type. Returns null when no source qualifies.
	 */
	private static MediaObject toMediaObject(MediaInfo info, Boolean isAudioPane) {
		String bestSrcURL = null;
		String bestSrcType = null;

		for (MediaInfo.Source isrc : info.sources) {
			String src = isrc.src.url.toExternalForm();
			String type = isrc.type;
			// A declared type with no slash after its first character, or containing "???", is
			// replaced by a guess from the URL; a guessed type is not checked against the pane
			// kind.
			if (!(type != null && type.indexOf('/') > 0 && type.indexOf("???") < 0)) {
				type = MediaUtil.whichType(src);
			} else {
				if (isAudioPane == Boolean.TRUE
						&& !type.startsWith("audio/")) {
					type = null;
				} else if (isAudioPane == Boolean.FALSE
						&& !type.startsWith("video/")) {
					type = null;
				}
			}

			// Sources with a null type are skipped. The first usable source is kept as a fallback
			// and is replaced by the first supported one, which ends the loop; types unsupported,
			// supported, supported yield the second source.
			if (type != null) {
				boolean supported = MediaUtil.isSupportedType(type);
				if (bestSrcURL == null || supported) {
					bestSrcURL = src;
					bestSrcType = type;
				}

				if (supported) {
					break;
				}
			}
		}

		// Also reached when info.sources is empty.
		if (bestSrcURL == null) {
			return null;
		}

		String poster = null;
		if (info.poster != null) {
			poster = info.poster.url.toExternalForm();
		}

		MediaObject object = new MediaObject(bestSrcURL, bestSrcType,
				poster, info.autoPlay, info.loop, info.muted, info.controls,
				info.width, info.height);

		return object;
	}

	////////////////////////////////////////////////////////////////////////

	public void dispose() {
		mediaPane.dispose();
	}

	////////////////////////////////////////////////////////////////////////

	private void filterMousePressed(MouseEvent event) {
		// Only a single press of the primary button with no Alt, Control or Meta selects the
		// element. As an event filter it runs before child handlers and does not consume the
		// event.
		if (!event.isPrimaryButtonDown() || event.isAltDown()
				|| event.isControlDown() || event.isMetaDown()
				|| (event.getClickCount() != 1)) {
			return;
		}

		selectElement();
	}

	private void selectElement() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				player.selectElement();
			}
		});
	}

	////////////////////////////////////////////////////////////////////////

	private void handleContextMenu(ContextMenuEvent event) {
		// Consumed so that no outer context menu appears; the element is selected first so the
		// menu applies to it.
		event.consume();
		selectElement();

		MenuItem playPauseItem = new MenuItem(Msg.msg("playPauseAction"));
		MenuItem rewindItem = new MenuItem(Msg.msg("rewindAction"));
		MenuItem forwardItem = new MenuItem(Msg.msg("forwardAction"));
		MenuItem backItem = new MenuItem(Msg.msg("backAction"));

		javafx.scene.media.MediaPlayer mediaPlayer = mediaPane.getMediaPlayer();
		javafx.scene.media.MediaPlayer.Status status = null;
		// Playback items are disabled when there is no player, or when the status is null,
		// UNKNOWN, HALTED or DISPOSED.
		if ((mediaPlayer == null)
				|| (status = mediaPlayer.getStatus()) == null
				|| status == javafx.scene.media.MediaPlayer.Status.UNKNOWN
				|| status == javafx.scene.media.MediaPlayer.Status.HALTED
				|| status == javafx.scene.media.MediaPlayer.Status.DISPOSED) {
			playPauseItem.setDisable(true);
			rewindItem.setDisable(true);
			forwardItem.setDisable(true);
			backItem.setDisable(true);
		} else {
			playPauseItem.setOnAction((ev) -> {
				playPauseAction(mediaPlayer);
			});

			Duration cycleDuration = mediaPlayer.getCycleDuration();
			// Seeking needs a known, finite cycle length; a 50-second cycle gives 5-second forward
			// and back steps.
			if (cycleDuration.isIndefinite() || cycleDuration.isUnknown()) {
				rewindItem.setDisable(true);
				forwardItem.setDisable(true);
				backItem.setDisable(true);
			} else {
				rewindItem.setOnAction((ev) -> {
					rewindAction(mediaPlayer);
				});
				// Forward/back step is a tenth of the cycle.
				Duration frameDuration = cycleDuration.divide(10.0);

				forwardItem.setOnAction((ev) -> {
					forwardAction(mediaPlayer, frameDuration);
				});

				backItem.setOnAction((ev) -> {
					backAction(mediaPlayer, frameDuration);
				});
			}
		}

		CheckMenuItem objectViewItem = new CheckMenuItem(Msg
				.msg("objectViewAction"));
		// The item's check state is never read; it only asks the player to show the object view.
		objectViewItem.setOnAction((ev) -> {
			showObjectView();
		});

		MenuItem editItem = new MenuItem(Msg.msg("editAction"));
		editItem.setOnAction((ev) -> {
			editMediaInfo(null);
		});

		ContextMenu contextMenu = new ContextMenu(playPauseItem,
				new SeparatorMenuItem(), rewindItem, forwardItem, backItem,
				new SeparatorMenuItem(), objectViewItem, editItem);

		contextMenu.show(this, event.getScreenX(), event.getScreenY());
	}

	/**
	 * STALLED counts as playing, so the toggle pauses it; any other status ignores the command.
	 */
	private void playPauseAction(javafx.scene.media.MediaPlayer player) {
		javafx.scene.media.MediaPlayer.Status status = player.getStatus();
		if (status == null) {
			return;
		}

		switch (status) {
		case READY:
		case PAUSED:
		case STOPPED:
			player.play();
			break;

		case PLAYING:
		case STALLED:
			player.pause();
			break;

		default:
			// Ignore.
		}
	}

	private void rewindAction(javafx.scene.media.MediaPlayer player) {
		// A seek has no effect in STOPPED, so the player is paused first.
		if (player.getStatus() == javafx.scene.media.MediaPlayer.Status.STOPPED) {
			player.pause();
		}
		player.seek(Duration.ZERO);
	}

	private void forwardAction(javafx.scene.media.MediaPlayer player, Duration portion) {
		if (player.getStatus() == javafx.scene.media.MediaPlayer.Status.STOPPED) {
			player.pause();
		}

		// JavaFX clamps the seek to the player's start and stop times, so stepping past either end
		// is harmless.
		Duration d = player.getCurrentTime().add(portion);
		player.seek(d);
	}

	private void backAction(javafx.scene.media.MediaPlayer player, Duration portion) {
		if (player.getStatus() == javafx.scene.media.MediaPlayer.Status.STOPPED) {
			player.pause();
		}

		Duration d = player.getCurrentTime().subtract(portion);
		player.seek(d);
	}

	private void showObjectView() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				player.showObjectView();
			}
		});
	}

	private void handleMouseClicked(MouseEvent event) {
		// A double-click with the primary button and no modifiers opens the media-info editor
		// without a dropped URL.
		if (event.getButton() != MouseButton.PRIMARY || event.isAltDown()
				|| event.isControlDown() || event.isMetaDown()
				|| event.getClickCount() != 2) {
			return;
		}

		event.consume();
		editMediaInfo(null);
	}

	private void handleDragOver(DragEvent event) {
		Dragboard dbrd = event.getDragboard();
		// Any file, URL or string is accepted while dragging; whether it yields a URL is decided
		// only on drop.
		if (dbrd.hasFiles() || dbrd.hasUrl() || dbrd.hasString()) {
			event.acceptTransferModes(TransferMode.ANY);
		}

		event.consume();
	}

	private void handleDragDropped(DragEvent event) {
		URL url = null;

		Dragboard dbrd = event.getDragboard();
		// URL content is tried first, then the first dropped file, then the trimmed text; a
		// malformed URL just moves on to the next kind.
		if (dbrd.hasUrl()) {
			String str = getUrl(dbrd);
			if (str != null) {
				try {
					url = URLUtil.createURL(str);
				} catch (MalformedURLException ex) {
				}
			}
		}
		if (url == null && dbrd.hasFiles()) {
			List<File> files = getFiles(dbrd);
			if (files != null && files.size() > 0) {
				url = FileUtil.fileToURL(files.get(0));
			}
		}
		if (url == null && dbrd.hasString()) {
			String str = getString(dbrd);
			if (str != null) {
				str = str.trim();
				if (str.length() > 0) {
					try {
						url = URLUtil.createURL(str);
					} catch (MalformedURLException ex) {
					}
				}
			}
		}

		final URL droppedURL = url;
		// The drop reports success only when a URL was found, and only then does the editor open.
		event.setDropCompleted(droppedURL != null);
		event.consume();
		if (droppedURL == null) {
			return;
		}

		editMediaInfo(droppedURL);
	}

	/**
	 * A failure while reading the dragboard is treated as absent content.
	 */
	private static String getUrl(Dragboard dbrd) {
		try {
			return dbrd.getUrl();
		} catch (Exception ex) {
			return null;
		}
	}

	private static List<File> getFiles(Dragboard dbrd) {
		try {
			return dbrd.getFiles();
		} catch (Exception ex) {
			return null;
		}
	}

	private static String getString(Dragboard dbrd) {
		try {
			return dbrd.getString();
		} catch (Exception ex) {
			return null;
		}
	}

	private void editMediaInfo(URL droppedURL) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				player.editMediaInfo(droppedURL);
			}
		});
	}

}
