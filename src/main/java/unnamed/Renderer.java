package unnamed;

import com.hardwire.blob.Main;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

/**
 * The screen and its keys.
 * <p>
 * Owns a GameCanvas and paints on it at once in repaint(): the menu, the loading screen, the level
 * (Scene.draw) with the tile 70 message and the pause, and the results. Key presses are queued
 * for the menu and the game; the keys held steer the local blob. Images are the resources
 * /img/&lt;id&gt;.png, loaded by id and kept until unloaded.
 */
public final class Renderer
{
    /** Key meanings, as nextKey gives them. */
    public static final int UP = 1;
    public static final int DOWN = 2;
    public static final int LEFT = 3;
    public static final int RIGHT = 4;
    public static final int FIRE = 5;
    public static final int SOFT_LEFT = 6;
    public static final int SOFT_RIGHT = 7;
    public static final int STAR = 8;
    /** Keys 1, 2 and 3: the blob's stances (steerMode 0, 1 and 2). */
    public static final int STANCE = 9;
    public static final int OTHER = 12;

    /** A full turn of Tank's angles. */
    private static final int FULL_TURN = 6588397;

    public static int screenWidth;
    public static int screenHeight;

    /** Set by GameSession while the screen must be painted whole without a level: the loading screen. */
    public boolean fullRepaint;
    /** The game does not run (one phone) and the local blob gets no input nor damage. */
    public boolean paused;
    /** The canvas shown on the Display. */
    public final Screen screen;

    private final Main app;
    /** Loaded images by id; ids found missing map to this table itself. */
    private final Hashtable images = new Hashtable();

    /** Presses not yet read, as key meanings. */
    private final int[] pressed = new int[16];
    private int pressedCount;
    /** Bit per key meaning held down. */
    private volatile int held;

    /** The tile 70 message: lines, font, line spacing, colour, top and ticks since it was set. */
    private byte[][] messageLines;
    private int messageFont;
    private int messageSpacing;
    private int messageColor;
    private int messageY;
    private int messageTicks;

    private static final Font titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    private static final Font menuFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

    public Renderer(Main app)
    {
        this.app = app;
        this.screen = new Screen(this);
        // The size is read after the canvas goes full screen. Later changes arrive through
        // sizeChanged.
        screenWidth = this.screen.getWidth();
        screenHeight = this.screen.getHeight();
    }

    /**
     * @return n menu rows in pixels
     */
    public static int scale(int n)
    {
        // A row is one font height plus 4 pixels. With a 16-pixel font, scale(3) is 60.
        return n * (menuFont.getHeight() + 4);
    }

    /**
     * Paints the screen now: the loading screen while fullRepaint or state 7, else the menu
     * (appState 1) or the game's state.
     */
    public void repaint()
    {
        Graphics g = this.screen.buffer();
        GameSession game = this.app.game;
        // && binds before ||. fullRepaint alone brings up the loading screen, while states 7, 2
        // and 8 bring it up only while appState is 0.
        if (this.fullRepaint || this.app.appState == 0 && (game.stateCode == 7 || game.stateCode == 2 || game.stateCode == 8))
        {
            this.drawLoading(g);
        }
        else if (this.app.appState == 1)
        {
            this.drawMenu(g, this.app.menu);
        }
        else if (game.stateCode == 5)
        {
            this.drawResults(g, game);
        }
        else
        {
            game.scene.draw(g);
            // The message box shows only in state 6, and only after setMessage gave it lines.
            if (game.stateCode == 6 && this.messageLines != null)
            {
                this.drawMessage(g, game.scene);
            }
            // The pause is drawn last so that it covers the scene and the message.
            if (this.paused)
            {
                this.drawPaused(g);
            }
        }
        // Everything above goes to the off-screen buffer. Nothing becomes visible until this call.
        this.screen.flushGraphics();
    }

    private void drawLoading(Graphics g)
    {
        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0xFFFFFF);
        g.setFont(menuFont);
        g.drawString("Loading...", screenWidth >> 1, screenHeight >> 1, Graphics.BASELINE | Graphics.HCENTER);
    }

    /**
     * Title, the wrapped text and the entries of the menu's screen, the selected one highlighted
     * at the menu's scroll offset, and the soft keys.
     */
    private void drawMenu(Graphics g, Menu menu)
    {
        int row = scale(1);
        g.setColor(0x1A2430);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0xFFD030);
        g.setFont(titleFont);
        g.drawString(menu.title, screenWidth >> 1, 6, Graphics.TOP | Graphics.HCENTER);
        // The title starts 6 pixels down and is followed by a 6-pixel gap.
        int y = titleFont.getHeight() + 12;
        g.setFont(menuFont);
        g.setColor(0xFFFFFF);
        if (menu.text != null)
        {
            String[] lines = wrap(menu.text, menuFont, screenWidth - 12);
            for (int i = 0; i < lines.length; i++)
            {
                g.drawString(lines[i], screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
                y += menuFont.getHeight();
            }
            y += 6;
        }
        // The bottom row is kept for the soft key labels.
        int bottom = screenHeight - row;
        String[] labels = menu.labels;
        if (labels.length == 0 && menu.text == null)
        {
            g.setColor(0x8090A0);
            g.drawString("Empty", screenWidth >> 1, y + 2, Graphics.TOP | Graphics.HCENTER);
        }
        else if (labels.length > 0)
        {
            int area = bottom - y;
            int offset = menu.scrollOffset;
            // The selected entry stays inside the list's area, the list starts at its top and,
            // when longer than the area, does not end above its bottom.
            int lowest = menu.selection * row + area - labels.length * row;
            if (offset < lowest)
            {
                offset = lowest;
            }
            if (offset > area - row)
            {
                offset = area - row;
            }
            if (offset > menu.selection * row)
            {
                offset = menu.selection * row;
            }
            if (offset < 0)
            {
                offset = 0;
            }
            // The clamped offset is stored so the next frame scrolls on from here.
            menu.setScrollOffset(offset);
            // The clip keeps partly shown entries off the text above and the soft key bar below.
            // It is reset after the loop.
            g.setClip(0, y, screenWidth, area);
            int top = y + offset - menu.selection * row;
            for (int i = 0; i < labels.length; i++)
            {
                int entryY = top + i * row;
                // Entries wholly outside the area are skipped. Entries cut by its edges are drawn
                // and clipped.
                if (entryY + row < y || entryY > bottom)
                {
                    continue;
                }
                if (i == menu.selection)
                {
                    g.setColor(0x3C6E9A);
                    g.fillRect(4, entryY, screenWidth - 8, row);
                    g.setColor(0xFFFFFF);
                }
                else
                {
                    g.setColor(0xB0C0D0);
                }
                g.drawString(labels[i], screenWidth >> 1, entryY + 2, Graphics.TOP | Graphics.HCENTER);
            }
            g.setClip(0, 0, screenWidth, screenHeight);
        }
        g.setColor(0x0E141A);
        g.fillRect(0, bottom, screenWidth, row);
        g.setColor(0xFFFFFF);
        // With no entries there is nothing to select, so the left label is left out.
        if (labels.length > 0)
        {
            g.drawString("Select", 4, bottom + 2, Graphics.TOP | Graphics.LEFT);
        }
        g.drawString(menu.screen == Menu.FIRST ? "Exit" : "Back", screenWidth - 4, bottom + 2, Graphics.TOP | Graphics.RIGHT);
    }

    /**
     * The level's results: its name, then the points and the items of each blob.
     */
    private void drawResults(Graphics g, GameSession game)
    {
        g.setColor(0x1A2430);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setFont(titleFont);
        g.setColor(0xFFD030);
        g.drawString("Level complete", screenWidth >> 1, 10, Graphics.TOP | Graphics.HCENTER);
        int y = titleFont.getHeight() + 18;
        g.setFont(menuFont);
        g.setColor(0xFFFFFF);
        String name = game.saveIndex < 0 ? game.saveName : Main.levelNames[SaveSlots.levelOf(game.saveIndex)];
        if (name != null)
        {
            g.drawString(name, screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
        }
        y += menuFont.getHeight() << 1;
        // Mode 1 has a single blob, and its results carry no "You" heading.
        int players = game.mode == 1 ? 1 : 2;
        for (int i = 0; i < players; i++)
        {
            if (players > 1)
            {
                g.drawString(i == game.localIndex ? "You" : "Other blob", screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
                y += menuFont.getHeight();
            }
            g.drawString("Points: " + game.cooldowns[i], screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
            y += menuFont.getHeight();
            g.drawString("Items: " + game.pickups[i], screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
            y += menuFont.getHeight() + 6;
        }
        g.setColor(0x8090A0);
        g.drawString("Press a key", screenWidth >> 1, screenHeight - 6, Graphics.BOTTOM | Graphics.HCENTER);
    }

    /**
     * The message of setMessage in a box that opens over a few frames (see animate), shifted by the
     * scene's text offset.
     */
    private void drawMessage(Graphics g, Scene scene)
    {
        Font font = font(this.messageFont);
        int lineHeight = font.getHeight() + this.messageSpacing;
        int height = this.messageLines.length * lineHeight + 12;
        // The box grows 12 pixels a tick up to its full height: a 60-pixel box opens in 5 ticks.
        int shown = this.messageTicks * 12 < height ? this.messageTicks * 12 : height;
        // Half the missing height is added to the top, so the box opens from its middle outward.
        int top = this.messageY + scene.offsetY + (height - shown >> 1);
        int left = 8 + scene.offsetX;
        g.setColor(0xF0F0E0);
        g.fillRect(left, top, screenWidth - 16, shown);
        g.setColor(0x202020);
        // drawRect covers width + 1 by height + 1 pixels, hence 17 rather than 16 and shown - 1.
        g.drawRect(left, top, screenWidth - 17, shown - 1);
        // Text appears only once the box has fully opened.
        if (shown < height)
        {
            return;
        }
        g.setFont(font);
        g.setColor(this.messageColor);
        int y = top + 6;
        for (int i = 0; i < this.messageLines.length; i++)
        {
            g.drawString(text(this.messageLines[i]), (screenWidth >> 1) + scene.offsetX, y, Graphics.TOP | Graphics.HCENTER);
            y += lineHeight;
        }
    }

    private void drawPaused(Graphics g)
    {
        int row = scale(1);
        g.setColor(0x000000);
        g.fillRect(0, (screenHeight >> 1) - row, screenWidth, row << 1);
        g.fillRect(0, screenHeight - row, screenWidth, row);
        g.setFont(menuFont);
        g.setColor(0xFFFFFF);
        g.drawString("Paused", screenWidth >> 1, (screenHeight >> 1) - (menuFont.getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
        g.drawString("Resume", 4, screenHeight - row + 2, Graphics.TOP | Graphics.LEFT);
        g.drawString("Menu", screenWidth - 4, screenHeight - row + 2, Graphics.TOP | Graphics.RIGHT);
    }

    /**
     * @return the lines of text broken at spaces so that each fits width
     */
    private static String[] wrap(String text, Font font, int width)
    {
        Vector lines = new Vector();
        int start = 0;
        while (start < text.length())
        {
            int end = text.length();
            // Each step cuts back to the last space after start. A single word wider than width is
            // cut one character at a time instead.
            while (font.substringWidth(text, start, end - start) > width)
            {
                int space = text.lastIndexOf(' ', end - 1);
                end = space > start ? space : end - 1;
            }
            lines.addElement(text.substring(start, end));
            start = end;
            // Spaces at a break are dropped, so no line starts with one.
            while (start < text.length() && text.charAt(start) == ' ')
            {
                start++;
            }
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * @return the text of a line of SaveSlots' text bytes (ISO 8859-1 codes)
     */
    static String text(byte[] line)
    {
        char[] chars = new char[line.length];
        for (int i = 0; i < line.length; i++)
        {
            // The & 255 stops sign extension: byte -23 becomes char 233, not a negative value.
            chars[i] = (char) (line[i] & 255);
        }
        return new String(chars);
    }

    /**
     * Text fonts by id: 0 small, 1 medium, 2 large, 3 medium bold.
     */
    private static Font font(int id)
    {
        switch (id)
        {
            case 0:
                return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            case 2:
                return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
            case 3:
                return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
            // Id 1 and any unknown id give the menu's medium plain font.
            default:
                return menuFont;
        }
    }

    /**
     * Sets the message shown while the game is in state 6: lines in font (see font(int)) with
     * spacing pixels between them, in color, its box's top at y.
     */
    public void setMessage(byte[][] lines, int font, int spacing, int color, int y)
    {
        this.messageLines = lines;
        this.messageFont = font;
        this.messageSpacing = spacing;
        this.messageColor = color;
        this.messageY = y;
        // Resetting the ticks makes a new message open its box from nothing again.
        this.messageTicks = 0;
    }

    /** One frame of the state 6 message: its box opens. */
    public void animate()
    {
        this.messageTicks++;
    }

    /** Forgets the last level's message and pause. */
    public void resetView()
    {
        this.messageLines = null;
        this.paused = false;
    }

    /** Loads what the level's first frame needs: the theme's images, once a level set the theme. */
    public void prepareFrame()
    {
        Scene scene = this.app.game.scene;
        if (scene.loadedTheme != scene.theme)
        {
            this.loadTheme();
        }
        // The current backdrop is loaded even when the theme did not change.
        this.preload(Scene.backdrops[scene.backdrop]);
    }

    /**
     * Loads the backdrops of the scene's theme and frees the others; the first time also the
     * images of the blobs and the units.
     */
    public void loadTheme()
    {
        Scene scene = this.app.game.scene;
        for (int i = 0; i < Scene.backdrops.length; i++)
        {
            if (Scene.backdropThemes[i] == scene.theme)
            {
                this.preload(Scene.backdrops[i]);
            }
            else
            {
                this.unloadImage(Scene.backdrops[i]);
            }
        }
        // -1 means no theme has been loaded yet, so the blob and unit images are loaded only once.
        if (scene.loadedTheme == -1)
        {
            Tank.loadImages(this);
            Unit.loadImages(this);
        }
        scene.loadedTheme = scene.theme;
    }

    /**
     * @return image id, loaded from /img/id.png the first time, or null when there is none
     */
    public Image getImage(int id)
    {
        Integer key = new Integer(id);
        Object image = this.images.get(key);
        if (image == null)
        {
            try
            {
                image = Image.createImage("/img/" + id + ".png");
            }
            catch (Exception e)
            {
                // A Hashtable cannot hold null, so the table itself marks an id found missing.
                // getImage then does not retry it every frame.
                image = this.images;
            }
            this.images.put(key, image);
        }
        return image == this.images ? null : (Image) image;
    }

    /**
     * @return with turns, image id and its copies turned by one, two and three quarter turns (for
     *         drawTank); without, image id alone; null when there is no image id
     */
    public Image[] getImage(int id, boolean turns)
    {
        Image image = this.getImage(id);
        if (image == null)
        {
            return null;
        }
        if (!turns)
        {
            return new Image[] { image };
        }
        int w = image.getWidth();
        int h = image.getHeight();
        // Sprite's rotations turn clockwise, the same way the angles grow on screen, since a
        // quarter turn points down. Index 1 therefore faces a quarter turn.
        return new Image[] { image, Image.createImage(image, 0, 0, w, h, Sprite.TRANS_ROT90),
                Image.createImage(image, 0, 0, w, h, Sprite.TRANS_ROT180), Image.createImage(image, 0, 0, w, h, Sprite.TRANS_ROT270) };
    }

    /**
     * @return images id to id + count - 1 (null where one is missing) and, when mirrored, their
     *         mirror images after them in the same order, as drawFrame takes them
     */
    public Image[] loadImage(int id, int count, boolean mirrored)
    {
        Image[] frames = new Image[mirrored ? count << 1 : count];
        for (int i = 0; i < count; i++)
        {
            Image image = frames[i] = this.getImage(id + i);
            if (mirrored && image != null)
            {
                // A missing image leaves its mirror slot null as well. drawFrame skips null slots.
                frames[count + i] = Image.createImage(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR);
            }
        }
        return frames;
    }

    public void unloadImage(int id)
    {
        // Removing an id also clears the missing marker, so the next getImage tries the resource
        // again.
        this.images.remove(new Integer(id));
    }

    public void preload(int id)
    {
        this.getImage(id);
    }

    /**
     * Draws frames[frame] at (x, y), flipped left to right with flipX: from the mirror images
     * that follow the frames when mirrored (see loadImage), else by a transform.
     */
    public static void drawFrame(Graphics g, Image[] frames, int x, int y, int frame, boolean flipX, boolean mirrored, int anchor)
    {
        if (frames == null)
        {
            return;
        }
        if (flipX && mirrored)
        {
            // The mirror images fill the second half of the array, in the same order.
            frame += frames.length >> 1;
        }
        Image image = frames[frame];
        if (image == null)
        {
            return;
        }
        if (flipX && !mirrored)
        {
            g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR, x, y, anchor);
        }
        else
        {
            g.drawImage(image, x, y, anchor);
        }
    }

    /**
     * Draws, centred on pixelPos, the frame of frames nearest to angle (frames share a full turn
     * evenly, see getImage(int, boolean)).
     */
    public static void drawTank(Graphics g, Image[] frames, Point pixelPos, int angle)
    {
        if (frames == null)
        {
            return;
        }
        // Java's % keeps the sign of the angle, so negative angles are moved up by one turn.
        int turn = angle % FULL_TURN;
        if (turn < 0)
        {
            turn += FULL_TURN;
        }
        // Adding half a turn before dividing rounds to the nearest frame. With 4 frames, turn
        // 6000000 gives 4, which the % sends back to frame 0.
        int frame = (int) (((long) turn * frames.length + (FULL_TURN >> 1)) / FULL_TURN) % frames.length;
        g.drawImage(frames[frame], pixelPos.x, pixelPos.y, Graphics.VCENTER | Graphics.HCENTER);
    }

    /**
     * @return the meaning of the next key pressed and not yet read, 0 when there is none
     */
    public int nextKey()
    {
        // keyPressed fills the queue from the canvas's key callbacks, so both sides lock the
        // array.
        synchronized (this.pressed)
        {
            if (this.pressedCount == 0)
            {
                return 0;
            }
            int key = this.pressed[0];
            this.pressedCount--;
            // Shifting the rest down keeps presses in the order they came.
            System.arraycopy(this.pressed, 1, this.pressed, 0, this.pressedCount);
            return key;
        }
    }

    /**
     * The game's keys for one frame: the pause (soft keys or '*'; while paused the left soft key,
     * '*' or fire resume and the right soft key goes back to the menu), the stances (keys 1 to 3)
     * and the keys held for the local blob (the phone's and an external controller's, see
     * Main.controllerKeys): left and right turn, up reverses and jumps, down goes forward, fire
     * attacks.
     *
     * @return whether another key was pressed (it ends the results and the state 6 message)
     */
    public boolean readKeys()
    {
        GameSession game = this.app.game;
        boolean other = false;
        int key;
        while ((key = this.nextKey()) != 0)
        {
            // Outside state 0, every key only counts as another key.
            if (game.stateCode != 0)
            {
                other = true;
            }
            else if (this.paused)
            {
                if (key == SOFT_RIGHT)
                {
                    this.quit();
                    // The game has been reset, so the rest of the queue is left unread and the
                    // blob is not steered.
                    return false;
                }
                if (key == SOFT_LEFT || key == STAR || key == FIRE)
                {
                    this.paused = false;
                }
            }
            else if (key == SOFT_LEFT || key == SOFT_RIGHT || key == STAR)
            {
                this.paused = true;
            }
            else if (key >= STANCE && key < STANCE + 3 && game.groups != null)
            {
                // STANCE to STANCE + 2 map to steerMode 0 to 2. There is no blob to set while
                // groups is null.
                game.groups[game.localIndex].steerMode = (byte) (key - STANCE);
            }
            else
            {
                other = true;
            }
        }
        if (game.stateCode == 0 && game.groups != null)
        {
            Tank blob = game.groups[game.localIndex];
            // While paused all flags clear, so the blob stops rather than keep the keys it last
            // held.
            int keys = this.paused ? 0 : this.held | this.app.controllerKeys();
            // Each meaning owns bit 1 << meaning, so LEFT is bit 8.
            blob.turnLeft = (keys & 1 << LEFT) != 0;
            blob.turnRight = (keys & 1 << RIGHT) != 0;
            blob.reversing = (keys & 1 << UP) != 0;
            blob.forward = (keys & 1 << DOWN) != 0;
            blob.attacking = (keys & 1 << FIRE) != 0;
        }
        return other;
    }

    /**
     * Leaves the game for the menu's first screen (and the other phone, which then sees the link
     * lost). Leaving two-phone play on purpose cancels it first, so that a wait for the other
     * phone in progress ends without taking this phone to screen 10.
     */
    private void quit()
    {
        this.paused = false;
        if (this.app.game.mode != 1 && this.app.connection != null)
        {
            this.app.game.cancelled = true;
            this.app.connection.close();
        }
        this.app.game.reset();
        this.app.appState = 1;
        this.app.menu.show(Menu.FIRST);
    }

    /**
     * @return the meaning of key code keyCode (UP to OTHER)
     */
    private int meaning(int keyCode)
    {
        switch (keyCode)
        {
            // Negative codes are device keys. Here -6 is read as the left soft key, and -7 and -8
            // as the right.
            case -6:
                return SOFT_LEFT;
            case -7:
            case -8:
                return SOFT_RIGHT;
            case Canvas.KEY_STAR:
                return STAR;
            case Canvas.KEY_NUM1:
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM3:
                // KEY_NUM1 to KEY_NUM3 are consecutive codes, so they give STANCE, STANCE + 1 and
                // STANCE + 2.
                return STANCE + keyCode - Canvas.KEY_NUM1;
            default:
                break;
        }
        int action;
        try
        {
            // getGameAction throws for a code that is no valid key. Such a key counts as OTHER.
            action = this.screen.getGameAction(keyCode);
        }
        catch (Exception e)
        {
            return OTHER;
        }
        switch (action)
        {
            case Canvas.UP:
                return UP;
            case Canvas.DOWN:
                return DOWN;
            case Canvas.LEFT:
                return LEFT;
            case Canvas.RIGHT:
                return RIGHT;
            case Canvas.FIRE:
                return FIRE;
            default:
                return OTHER;
        }
    }

    void keyPressed(int keyCode)
    {
        int key = this.meaning(keyCode);
        // The key counts as held even when the queue is full. Only the press beyond 16 unread ones
        // is dropped.
        this.held |= 1 << key;
        synchronized (this.pressed)
        {
            if (this.pressedCount < this.pressed.length)
            {
                this.pressed[this.pressedCount++] = key;
            }
        }
    }

    void keyReleased(int keyCode)
    {
        this.held &= ~(1 << this.meaning(keyCode));
    }

    /** The full-screen canvas: passes its keys and size to the Renderer. */
    public static final class Screen extends GameCanvas
    {
        private final Renderer renderer;

        Screen(Renderer renderer)
        {
            // false keeps keyPressed and keyReleased coming. The held bits and the queue rely on
            // them.
            super(false);
            this.renderer = renderer;
            this.setFullScreenMode(true);
        }

        /**
         * @return a Graphics of the canvas' off-screen buffer, shown by flushGraphics
         */
        Graphics buffer()
        {
            return this.getGraphics();
        }

        protected void keyPressed(int keyCode)
        {
            this.renderer.keyPressed(keyCode);
        }

        protected void keyReleased(int keyCode)
        {
            this.renderer.keyReleased(keyCode);
        }

        protected void sizeChanged(int w, int h)
        {
            // Switching to full screen can change the size after the constructor has read it.
            screenWidth = w;
            screenHeight = h;
        }
    }
}
