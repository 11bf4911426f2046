/*
 * Builds a horizontal control bar for a MediaPlayer with a play/pause button, a position slider
 * with an elapsed/total label, a mute toggle and a volume slider. Listeners on the player's status
 * and current time update the widgets, and widget actions call play, pause, seek and setMute on
 * the player. The position slider runs from 0 to 100 as a percentage of the cycle duration, and
 * secondsToPercent converts between the two. Volume is bound one way, from the slider to the
 * player.
 */
package com.obdelio.xmledit.media;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.media.MediaPlayer;
import javafx.scene.media.MediaPlayer.Status;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.util.Duration;

class MediaControls extends HBox
{
    public final MediaPlayer mediaPlayer;

    private Duration cycleDuration;
    /**
     * Multiplier from seconds to slider percent: for a 200 s cycle it is 0.5, so 50 s maps to 25.
     * It stays 0 when the duration is unknown or indefinite, which pins the slider at 0 and makes
     * timeSliderDragged skip seeking.
     */
    private double secondsToPercent;

    private ImageView playIcon;
    private Tooltip playTooltip;
    private ImageView pauseIcon;
    private Tooltip pauseTooltip;
    private Button playButton;

    private double timeSliderNextValue;
    private Slider timeSlider;
    private Label timeLabel;

    private ImageView volumeIcon;
    private Tooltip volumeTooltip;
    private ImageView mutedIcon;
    private Tooltip mutedTooltip;
    private ToggleButton volumeButton;
    private Slider volumeSlider;

    public MediaControls(MediaPlayer mediaPlayer)
    {
        this.mediaPlayer = mediaPlayer;

        // Init play/time slider and time label. --------

        cycleDuration = mediaPlayer.getCycleDuration();

        if (!cycleDuration.isIndefinite() && !cycleDuration.isUnknown()) {
            secondsToPercent = 100.0 / cycleDuration.toSeconds();
        }

        // -----

        setAlignment(Pos.CENTER);
        setSpacing(8.0);

        setStyle("-fx-background-color: rgba(40,40,40,0.75); -fx-padding: 4;");

        playIcon = new ImageView(new Image(MediaControls.class
            .getResourceAsStream("play.png")));
        playTooltip = new Tooltip(Msg.msg("playToolTip"));

        pauseIcon = new ImageView(new Image(MediaControls.class
            .getResourceAsStream("pause.png")));
        pauseTooltip = new Tooltip(Msg.msg("pauseToolTip"));

        playButton = new Button();
        playButton.setGraphic(playIcon);
        playButton.setTooltip(playTooltip);
        // Negative infinity is the JavaFX use-preferred-size marker, so the button never shrinks
        // below its preferred width. The label and the volume button use the same setting.
        playButton.setMinWidth(Double.NEGATIVE_INFINITY);

        timeSlider = new Slider(0.0, 100.0, 0.0);
        timeSlider.setMinWidth(64);
        timeSlider.setPrefWidth(96);
        timeSlider.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(timeSlider, Priority.ALWAYS);

        timeLabel = new Label("00:00 / 00:00");
        Font font = timeLabel.getFont();
        // A monospace face one point smaller keeps every digit the same width, so the label keeps
        // its size as the time changes.
        timeLabel.setFont(Font.font("monospace", font.getSize() - 1));
        timeLabel.setTextFill(Color.LIGHTGRAY);
        timeLabel.setMinWidth(Double.NEGATIVE_INFINITY);

        // -----

        volumeIcon = new ImageView(new Image(MediaControls.class
            .getResourceAsStream("volume.png")));
        volumeTooltip = new Tooltip(Msg.msg("volumeOnToolTip"));

        mutedIcon = new ImageView(new Image(MediaControls.class
            .getResourceAsStream("muted.png")));
        mutedTooltip = new Tooltip(Msg.msg("volumeOffToolTip"));

        volumeButton = new ToggleButton();
        volumeButton.setMinWidth(Double.NEGATIVE_INFINITY);

        // The 0 to 1 range matches the player's volume scale, and the thumb starts at the player's
        // current volume, so the binding below does not change it.
        volumeSlider = new Slider(0.0, 1.0, mediaPlayer.getVolume());
        volumeSlider.setMinWidth(32);
        volumeSlider.setPrefWidth(48);
        volumeSlider.setMaxWidth(Double.NEGATIVE_INFINITY);

        // Sets the mute button's selected state, icon and tooltip, and enables or disables the
        // volume slider, from the player's initial mute flag.
        muteToggled();

        // -----

        getChildren().addAll(playButton, timeSlider, timeLabel,
                             volumeButton, volumeSlider);

        // Assemble. --------

        playButton.setOnAction((ActionEvent e) -> {
                // Status can be null, so the switch is guarded. STALLED counts as playing, so a
                // click pauses, and UNKNOWN, HALTED and DISPOSED make the click do nothing.
                Status s = mediaPlayer.getStatus();
                if (s != null) {
                    switch (s) {
                    case PLAYING:
                    case STALLED:
                        mediaPlayer.pause();
                        break;
                    case READY:
                    case PAUSED:
                    case STOPPED:
                        mediaPlayer.play();
                        break;
                    case UNKNOWN:
                    case HALTED:
                    case DISPOSED:
                        break;
                    }
                }
        });

        mediaPlayer.statusProperty().addListener(
            new ChangeListener<Status>() {
                @Override
                public void changed(ObservableValue<? extends Status> o,
                                    Status os, Status ns)
                {
                    statusChanged(os, ns);
                }
            });

        mediaPlayer.currentTimeProperty().addListener(
            new InvalidationListener() {
                @Override
                public void invalidated(Observable o)
                {
                    currentTimeChanged();
                }
            });

        // valueChanging is true while the user drags the thumb and turns false on release, which
        // is when a seek is sent.
        timeSlider.valueChangingProperty().addListener(
            new ChangeListener<Boolean>() {
                @Override
                public void changed(
                    ObservableValue<? extends Boolean> o,
                    Boolean ov, Boolean nv)
                {
                    timeSliderDragged(ov, nv);
                }
            });

        volumeButton.setOnAction((ActionEvent e) -> {
                // The player's mute flag is the source of truth, and muteToggled then forces the
                // button's selected state to match it instead of relying on the toggle's own
                // state.
                mediaPlayer.setMute(!mediaPlayer.isMute());
                muteToggled();
        });

        // While bound, the player's volume follows the slider and cannot be set directly on the
        // player.
        mediaPlayer.volumeProperty().bind(volumeSlider.valueProperty());
    }

    private void statusChanged(Status oldStatus, Status newStatus)
    {
        if (newStatus != null) {
            switch (newStatus) {
            case PLAYING:
                playButton.setGraphic(pauseIcon);
                playButton.setTooltip(pauseTooltip);
                break;
            case STALLED:
                // Keep the current icon.
                break;
            case READY:
            case PAUSED:
            case UNKNOWN:
            case DISPOSED:
            case STOPPED:
            case HALTED:
                playButton.setGraphic(playIcon);
                playButton.setTooltip(playTooltip);
                break;
            }
        }

        // Null, UNKNOWN, HALTED and DISPOSED disable both playing and seeking, while STALLED and
        // the playable states leave them enabled.
        boolean disable =
            newStatus == null ||
            newStatus == Status.UNKNOWN ||
            newStatus == Status.HALTED ||
            newStatus == Status.DISPOSED;

        playButton.setDisable(disable);
        timeSlider.setDisable(disable);
    }

    private void currentTimeChanged()
    {
        Duration currentTime = mediaPlayer.getCurrentTime();

        // Skipped during a drag so that playback updates do not pull the thumb away from the user.
        if (!timeSlider.isValueChanging()) {
            // adjustValue keeps the value inside 0 to 100. With a factor of 0.5, a current time of
            // 30 s puts the thumb at 15.
            timeSlider.adjustValue(currentTime.toSeconds() * secondsToPercent);
        }

        StringBuilder text = new StringBuilder();
        text.append(formatDuration(currentTime));
        text.append(" / ");
        text.append(formatDuration(cycleDuration));
        timeLabel.setText(text.toString());
    }

    private static String formatDuration(Duration duration)
    {
        if (duration.isIndefinite() || duration.isUnknown()) {
            return "00:00";
        }

        // Rounds to the nearest whole second and does not roll minutes into hours, so 125.6 s
        // becomes 126 and shows as 02:06, and 3725 s shows as 62:05.
        int seconds = (int) Math.rint(duration.toSeconds());
        int minutes = seconds / 60;
        seconds = seconds % 60;
        return String.format("%02d:%02d", minutes, seconds);
    }

    private void timeSliderDragged(boolean oldValue, boolean newValue)
    {
        // Acts only on the true-to-false change of valueChanging, which happens when a drag ends.
        if (oldValue && !newValue) {
            // A zero factor means no known duration, and skipping here also avoids dividing by
            // zero.
            if (secondsToPercent > 0.0) {
                if (mediaPlayer.getStatus() == Status.STOPPED) {
                    // A stopped player is paused before seeking.
                    mediaPlayer.pause();
                }

                // Converts percent back to seconds: a slider value of 25 with a factor of 0.5
                // seeks to 50 s.
                mediaPlayer.seek(Duration.seconds(
                                     timeSlider.getValue() / secondsToPercent));
            }
        }
    }

    private void muteToggled()
    {
        if (mediaPlayer.isMute()) {
            volumeButton.setSelected(true);
            volumeButton.setGraphic(mutedIcon);
            volumeButton.setTooltip(mutedTooltip);
            volumeSlider.setDisable(true);
        } else {
            volumeButton.setSelected(false);
            volumeButton.setGraphic(volumeIcon);
            volumeButton.setTooltip(volumeTooltip);
            volumeSlider.setDisable(false);
        }
    }
}
