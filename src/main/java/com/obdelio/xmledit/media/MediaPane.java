/*
 * Displays one MediaObject inside a JavaFX Region. Setting the mediaObject property calls
 * updatePane, which disposes any previous JavaFX MediaPlayer, clears the children, and then either
 * shows a placeholder icon or builds a new player. The player's status listener drives the rest:
 * on READY it adds a MediaView, a poster and MediaControls, and later status changes show or hide
 * the poster and the controls. Errors during construction or playback replace everything with the
 * icon and red error text. Min, pref and max sizes are the same value, taken from the object's
 * width and height, the media's natural size, the poster or the controls.
 */
package com.obdelio.xmledit.media;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.Node;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.media.Media;
import javafx.scene.media.MediaView;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;

public class MediaPane extends Region {
	/**
	 * {@code null/TRUE/FALSE} indicate respectively a media pane, an audio
	 * pane, a video pane.
	 */
	public final Boolean isAudioPane;

	/**
	 * Setting this property is the only path to updatePane; the listener that connects them is
	 * installed in the constructor.
	 */
	private ObjectProperty<MediaObject> mediaObject;
	/**
	 * Owned by this pane: clearPane and dispose() dispose it and set it to null, so it is null
	 * when there is no object or after an error.
	 */
	private javafx.scene.media.MediaPlayer mediaPlayer;

	private Image mediaIcon;
	private Image audioIcon;
	private Image videoIcon;
	/**
	 * Holds the placeholder, the video poster image or the audio icon; layoutChildren casts it to
	 * ImageView whenever mediaView is also set.
	 */
	private Node poster;
	private MediaView mediaView;
	private MediaControls mediaControls;

	public MediaPane() {
		this(null);
	}

	/**
	 * Constructor.
	 * 
	 * @param isAudioPane
	 *            {@code null/TRUE/FALSE} indicate respectively a media pane, an
	 *            audio pane, a video pane.
	 */
	public MediaPane(Boolean isAudioPane) {
		this.isAudioPane = isAudioPane;

		mediaObject = new SimpleObjectProperty<MediaObject>();

		// Icons are loaded from resources next to this class, once per pane at construction.
		audioIcon = new Image(MediaPane.class.getResourceAsStream("audio.png"));
		videoIcon = new Image(MediaPane.class.getResourceAsStream("video.png"));
		mediaIcon = new Image(MediaPane.class.getResourceAsStream("media.png"));

		mediaObject.addListener((observable, oldObject, newObject) -> {
			updatePane(oldObject, newObject);
		});

		// The property listener only fires on a change, so the initial empty state with its
		// placeholder icon is built explicitly here.
		updatePane(null, null);
	}

	public void setMediaObject(MediaObject object) {
		mediaObject.set(object);
	}

	public MediaObject getMediaObject() {
		return mediaObject.get();
	}

	public ObjectProperty<MediaObject> mediaObjectProperty() {
		return mediaObject;
	}

	public javafx.scene.media.MediaPlayer getMediaPlayer() {
		return mediaPlayer;
	}

	/**
	 * Releases system resources allocated to this pane.
	 */
	public void dispose() {
		// Only the player is released; the children stay in place, and a later setMediaObject
		// builds a new player.
		if (mediaPlayer != null) {
			mediaPlayer.dispose();
			mediaPlayer = null;
		}
	}

	////////////////////////////////////////////////////////////////////////

	private void updatePane(MediaObject oldObject, MediaObject newObject) {
		clearPane();

		// A null object shows only the icon, with no error text.
		if (newObject == null) {
			setPlaceholder(null);
		} else {
			// Audio has no picture, so its width, height and poster are cleared on the object
			// itself before the player is built; the sizing code then falls back to the poster or
			// the controls.
			if (newObject.isAudio()) {
				newObject.height = 0;
				newObject.width = 0;
				newObject.poster = null;
			}

			Media media;
			// Any exception from building the Media or the player becomes the error placeholder
			// instead of propagating out of the property listener.
			try {
				media = new Media(newObject.source);

				mediaPlayer = new javafx.scene.media.MediaPlayer(media);
				configureMediaPlayer(newObject);
			} catch (Exception ex) {
				onMediaPlayerError(ex);
			}
		}
	}

	/**
	 * Runs before each rebuild and on error, so at most one player exists at a time.
	 */
	private void clearPane() {
		if (mediaPlayer != null) {
			mediaPlayer.dispose();
			mediaPlayer = null;
		}

		poster = null;
		mediaView = null;
		mediaControls = null;

		getChildren().clear();
	}

	private void setPlaceholder(String errorText) {
		setPoster(createPlaceholder(errorText));
	}

	private Node createPlaceholder(String errorText) {
		Image placeholderImage;
		// Compared by identity with the Boolean constants; a null isAudioPane selects the generic
		// media icon.
		if (isAudioPane == Boolean.TRUE) {
			placeholderImage = audioIcon;
		} else if (isAudioPane == Boolean.FALSE) {
			placeholderImage = videoIcon;
		} else {
			placeholderImage = mediaIcon;
		}

		Node placeholder = new ImageView(placeholderImage);

		if (errorText != null) {
			Text text = new Text(errorText);
			text.setFill(Color.RED);

			// The gap between icon and text is a quarter of the icon width; a 64-pixel icon gives
			// 16 pixels of spacing.
			placeholder = new HBox(placeholderImage.getWidth() / 4,
					placeholder, text);
		}

		return placeholder;
	}

	private void configureMediaPlayer(MediaObject object) {
		if (object.muted) {
			mediaPlayer.setMute(true);
		}

		// The null check covers the case where the player field has already been cleared when the
		// error callback runs.
		mediaPlayer.setOnError(() -> {
			if (mediaPlayer != null) {
				onMediaPlayerError(mediaPlayer.getError());
			}
		});

		// Poster, view and controls are added only once the status reaches READY, through
		// statusChanged.
		mediaPlayer.statusProperty().addListener((observable, oldStatus,
				newStatus) -> {
			statusChanged(oldStatus, newStatus);
		});

		// Without looping, reaching the end stops and rewinds to the start time, so the next play
		// starts over and the STOPPED status brings back the poster and controls.
		if (!object.loop) {
			mediaPlayer.setOnEndOfMedia(() -> {
				mediaPlayer.stop();
				mediaPlayer.seek(mediaPlayer.getStartTime());
			});
		}
	}

	private void onMediaPlayerError(Exception ex) {
		clearPane();
		setPlaceholder(ex.getClass().getName() + ":\n" + ex.getMessage());
	}

	/**
	 * While playing, the controls stay hidden until the mouse enters. STOPPED and DISPOSED bring
	 * the poster back, and every non-playing state listed removes the hover handlers and shows the
	 * controls. Poster toggling applies only when a MediaView exists, that is, for video.
	 */
	private void statusChanged(javafx.scene.media.MediaPlayer.Status oldStatus,
			javafx.scene.media.MediaPlayer.Status newStatus) {
		if (newStatus == null) {
			return;
		}
		switch (newStatus) {
		case READY:
			onMediaPlayerReady();
			break;

		case PLAYING:
			if (poster != null && mediaView != null) {
				poster.setVisible(false);
			}
			if (mediaControls != null && mediaView != null) {
				mediaControls.setVisible(false);
				setOnMouseEntered((event) -> {
					mediaControls.setVisible(true);
				});
				setOnMouseExited((event) -> {
					mediaControls.setVisible(false);
				});
			}
			break;

		case STOPPED:
		case DISPOSED:
			if (poster != null && mediaView != null) {
				poster.setVisible(true);
			}
			// Fall through.
		case PAUSED:
		case HALTED:
			if (mediaControls != null && mediaView != null) {
				setOnMouseEntered(null);
				setOnMouseExited(null);
				mediaControls.setVisible(true);
			}
			break;

		default:
			// Ignore;

		}
	}

	/**
	 * Runs on READY. The object read here is the one this player was built from, because any
	 * change to the property rebuilds the player.
	 */
	private void onMediaPlayerReady() {
		MediaObject object = getMediaObject();

		if (object.isVideo()) {
			MediaView mediaView = new MediaView(mediaPlayer);
			mediaView.setPreserveRatio(true);
			setMediaView(mediaView);

			// A poster that fails to load is skipped and the video still shows; passing false to
			// Image loads it synchronously, so the failure surfaces here.
			if (object.poster != null) {
				try {
					ImageView imageView = new ImageView(new Image(
							object.poster, false));
					imageView.setPreserveRatio(true);
					setPoster(imageView);
				} catch (Exception ex) {
				}
			}
		} else {
			// Audio without controls shows the audio icon as its only content; with controls, the
			// controls bar is the visible content.
			if (!object.controls) {
				setPoster(new ImageView(audioIcon));
			}
		}

		// With INDEFINITE cycles, configureMediaPlayer has not installed the end-of-media stop
		// handler.
		if (object.loop) {
			mediaPlayer.setCycleCount(javafx.scene.media.MediaPlayer.INDEFINITE);
		}

		if (object.controls) {
			setMediaControls(new MediaControls(mediaPlayer));
		}

		if (object.autoPlay) {
			mediaPlayer.play();
		}
	}

	private void setPoster(Node poster) {
		if (this.poster != null) {
			getChildren().remove(poster);
			this.poster = null;
		}
		if (poster != null) {
			getChildren().add(poster);
			this.poster = poster;
		}

		setNeedsLayout(true);
	}

	private void setMediaView(MediaView mediaView) {
		if (this.mediaView != null) {
			getChildren().remove(mediaView);
			this.mediaView = null;
		}
		if (mediaView != null) {
			getChildren().add(mediaView);
			this.mediaView = mediaView;
		}

		setNeedsLayout(true);
	}

	private void setMediaControls(MediaControls mediaControls) {
		if (this.mediaControls != null) {
			getChildren().remove(mediaControls);
			this.mediaControls = null;
		}
		if (mediaControls != null) {
			getChildren().add(mediaControls);
			this.mediaControls = mediaControls;
		}

		setNeedsLayout(true);
	}

	/**
	 * Min, pref and max all return the same value, so the pane asks for one fixed size.
	 */
	protected double computeMinWidth(double height) {
		return computeWidth(height);
	}

	protected double computeMinHeight(double width) {
		return computeHeight(width);
	}

	protected double computePrefWidth(double height) {
		return computeWidth(height);
	}

	protected double computePrefHeight(double width) {
		return computeHeight(width);
	}

	protected double computeMaxWidth(double height) {
		return computeWidth(height);
	}

	protected double computeMaxHeight(double width) {
		return computeHeight(width);
	}

	/**
	 * An explicit width wins. After that comes the width scaled from an explicit height by the
	 * media aspect ratio, then the poster width, then the natural media width. For example, a
	 * 640x480 video with height 120 gives 640*120/480 = 160. Non-video content uses a 1x1 ratio.
	 * The result never falls below the controls' preferred width.
	 */
	private double computeWidth(double height) {
		double result = 0;

		MediaObject object = getMediaObject();
		if (object != null) {
			double mediaWidth = 1;
			double mediaHeight = 1;

			if (object.isVideo()) {
				if (mediaPlayer != null) {
					Media media = mediaPlayer.getMedia();
					mediaWidth = media.getWidth();
					mediaHeight = media.getHeight();
				}

				// Before the media is loaded, its width and height read as 0, so the icon's
				// dimensions are used instead.
				if (mediaWidth <= 1 || mediaHeight <= 1) {
					mediaWidth = mediaIcon.getWidth();
					mediaHeight = mediaIcon.getHeight();
				}
			}

			if (object.width > 0) {
				result = object.width;
			} else if (object.height > 0) {
				result = (mediaWidth * object.height) / mediaHeight;
			} else if (poster != null) {
				result = poster.prefWidth(height);
			} else {
				result = mediaWidth;
			}

			if (mediaControls != null) {
				result = Math.max(result, mediaControls.prefWidth(height));
			}
		} else {
			if (poster != null) {
				result = poster.prefWidth(height);
			}
		}

		return result;
	}

	/**
	 * Mirrors computeWidth with height checked first. For video the controls minimum is doubled: a
	 * 30-pixel bar makes the video at least 60 tall.
	 */
	private double computeHeight(double width) {
		double result = 0;

		MediaObject object = getMediaObject();
		if (object != null) {
			double mediaWidth = 1;
			double mediaHeight = 1;

			if (object.isVideo()) {
				if (mediaPlayer != null) {
					Media media = mediaPlayer.getMedia();
					mediaWidth = media.getWidth();
					mediaHeight = media.getHeight();
				}

				if (mediaWidth <= 1 || mediaHeight <= 1) {
					mediaWidth = mediaIcon.getWidth();
					mediaHeight = mediaIcon.getHeight();
				}
			}

			if (object.height > 0) {
				result = object.height;
			} else if (object.width > 0) {
				result = (mediaHeight * object.width) / mediaWidth;
			} else if (poster != null) {
				result = poster.prefHeight(width);
			} else {
				result = mediaHeight;
			}

			if (mediaControls != null) {
				result = Math.max(result, (object.isVideo() ? 2 : 1)
						* mediaControls.prefHeight(width));
			}
		} else {
			if (poster != null) {
				result = poster.prefHeight(width);
			}
		}

		return result;
	}

	/**
	 * Poster and MediaView are both fitted to the full pane size and centred, so for video the
	 * poster lies over the view until playback hides it; otherwise the poster sits at the
	 * top-left. The controls span the full width along the bottom edge at their preferred height.
	 */
	protected void layoutChildren() {
		double width = getWidth();
		double height = getHeight();

		if (poster != null) {
			double x;
			double y;

			if (mediaView != null) {
				ImageView imageView = (ImageView) poster;

				if (imageView.getFitWidth() != width) {
					imageView.setFitWidth(width);
				}
				if (imageView.getFitHeight() != height) {
					imageView.setFitHeight(height);
				}

				// With the fit size equal to the pane and preserveRatio on, the preferred size is
				// the scaled image, so x and y centre it; a 200x100 pane holding a square image
				// gives x = 50, y = 0.
				x = (width - imageView.prefWidth(height)) / 2.;
				y = (height - imageView.prefHeight(width)) / 2.;
				imageView.resizeRelocate(x, y, width, height);
			} else {
				poster.relocate(0, 0);
			}
		}

		if (mediaView != null) {
			double x;
			double y;

			if (mediaView.getFitWidth() != width) {
				mediaView.setFitWidth(width);
			}
			if (mediaView.getFitHeight() != height) {
				mediaView.setFitHeight(height);
			}

			double mediaWidth = mediaView.prefWidth(height);
			double mediaHeight = mediaView.prefHeight(width);

			x = (width - mediaWidth) / 2;
			y = (height - mediaHeight) / 2;
			mediaView.resizeRelocate(x, y, width, height);
		}

		if (mediaControls != null) {
			double controlsHeight = mediaControls.prefHeight(width);
			double x = 0;
			double y = height - controlsHeight;
			double controlsWidth = width;
			mediaControls.resizeRelocate(x, y, controlsWidth, controlsHeight);
		}
	}

}
