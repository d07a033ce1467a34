/*
 * Full-screen canvas that forwards painting and key presses to whichever GameScreen is stored in
 * the static game field, ignoring any exception they raise. It also plays sounds: each is loaded
 * on first use from a resource named by its numeric id and cached, and a listener re-enables sound
 * whenever a sound changes state.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public class GameCanvas extends FullCanvas implements SoundListener {

    public static GameScreen game;
    /**
     * Stays -1 until the first sound plays, so an early hideNotify indexes out of range and the
     * exception is ignored.
     */
    public static int currentSound = -1;
    public static Sound[] sounds;

    public final void paint(final Graphics g) {
        try {
            game.paint(g);
        } catch (final Exception e) {
        }

    }

    /**
     * Any state change of a playing sound makes sound available again.
     */
    public final void soundStateChanged(Sound sound, int i) {
        if (GameScreen.soundOff) {
            sound.stop();
        }
        GameScreen.soundAvailable = true;

    }


    public final void keyPressed(int keyCode) {
        try {
            game.handleKey(keyCode);
        } catch (final Exception e) {
        }

    }

    public final void showNotify() {
        // Identity check, so the command runs only when the board screen itself is current.
        if (game == GameScreen.boardScreen) {
            GameScreen.runCommandIfEnabled(8);
        }
    }

    public final void hideNotify() {
        try {
            sounds[currentSound].stop();
        } catch (final Exception ex) {
        }

    }

    public static final void playSound(int id) {

        // Sound 0 always plays; the others only when the sound options allow it
        if ((!GameScreen.soundAvailable || GameScreen.soundOff) && id != 0) {
            return;
        }

        if (sounds == null) {
            // Seven slots, so ids 0 to 6; any other id throws inside the try below and plays
            // nothing.
            sounds = new Sound[7];
        }
        try {
            if (sounds[id] == null) {
                // The resource name is the decimal id, so id 3 loads the resource "3".
                final InputStream in = RoboRampageMidlet.runningMidlet.getClass().getResourceAsStream(Long.toString(id));

                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                int len = 1;
                // Starting len at 1 enters the loop; 1024-byte chunks are copied until read
                // returns -1.
                while (len != 0) {
                    len = in.read(buf);
                    if (len < 0) {
                        break;
                    }
                    out.write(buf, 0, len);
                }

                sounds[id] = new Sound(out.toByteArray(), 1);
                sounds[id].setSoundListener(RoboRampageMidlet.canvas);

                out.close();
                in.close();
            }
            sounds[id].play(1);
            currentSound = id;
            Thread.sleep(100);
        } catch (Exception ex) {
        }
    }
}
