/*
 * Keeps a table of scores and names (3 rows of 10 entries) and stores it in the record
 * "highscore_agent" together with the last name entered. The constructor loads the record, or
 * falls back to scores from GameCanvas.baseScore and scoreStep. isNewHighScore decides whether a
 * score qualifies. showEntry builds a name-entry screen and switches to state 2, where onTick
 * feeds keys to the TextInput. On confirm, onTick inserts the score, rewrites the record and
 * notifies the listener or moves the game on. buildHighScores renders each entry of a row into an
 * image sprite that slides into place.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HighScoreScreen extends Sprite implements SpriteListener {

   private boolean dirty = false;
   private boolean loaded = false;
   /**
    * Set to 1 by buildHighScores and to 2 by showEntry; onTick acts only in state 2.
    */
   private int state;
   /**
    * A quarter of GameCanvas.unit; the gap between the score and name columns of a rendered line.
    */
   private static int rowHeight = GameCanvas.unit / 4;

   private int columns;
   private int rows;
   private GameCanvas game;
   /**
    * Indexed [row][entry]; entries are shifted down on insert, so the order within a row is kept.
    */
   private int[][] scores;
   private String[][] names;
   /**
    * Nine M characters, used to measure the widest name for layout.
    */
   private String blankName;
   /**
    * Static, so it carries over between instances. It prefills the name field and is saved first
    * in the record.
    */
   private static String lastName = "";
   private static String defaultName;
   /**
    * Entry index inside the row that was just inserted, or -1; buildHighScores blinks that line
    * once and then clears it.
    */
   private int highlightRow;
   private int row;
   private int score;
   private Sprite doneButton;
   private Fonts font;
   private PackedAttributes leftStyle;
   private PackedAttributes rightStyle;
   private TextInput nameField;
   /**
    * Frames a key has been held; every eighth frame the key is repeated.
    */
   private int keyRepeat;



   public HighScoreScreen(GameCanvas gameCanvas, int rowIndex, int colIndex) {
      this.leftStyle = new PackedAttributes(-1, 1, 32, GraphicsUtil.screenWidth);
      this.rightStyle = new PackedAttributes(-1, 1, 33, GraphicsUtil.screenWidth);
      this.keyRepeat = 0;
      this.columns = 10;
      this.rows = 3;
      this.game = gameCanvas;
      this.highlightRow = -1;
      this.font = this.game.getFont();
      this.scores = new int[this.rows][this.columns];
      this.names = new String[this.rows][this.columns];
      timers[2] = 12071;

      int row;
      int col;
      // Every name starts as defaultName; load overwrites the names, fillDefaults does not.
      for (row = 0; row < this.rows; ++row) {
         for (col = 0; col < this.columns; ++col) {
            this.names[row][col] = defaultName;
         }
      }

      StringBuffer buffer = new StringBuffer();

      for (int i = 0; i < 9; ++i) {
         buffer.append("M");
      }

      this.blankName = buffer.toString();

      // Any failure to read falls back to default scores. Names read before the failure stay; the
      // rest stay defaultName.
      try {
         this.load();
      } catch (Exception e) {
         e.printStackTrace();
         this.fillDefaults();
      }

   }

   /**
    * Fills each row from its last entry backwards, starting at baseScore(row) and adding
    * scoreStep(row) each time. Base 100 and step 50 give 550, 500, ..., 100 across ten entries.
    */
   private final void fillDefaults() {
      for (int row = 0; row < this.rows; ++row) {
         int score = this.game.baseScore(row);

         for (int col = this.columns - 1; col >= 0; --col) {
            this.scores[row][col] = score;
            score += this.game.scoreStep(row);
         }
      }

   }

   public final void onTick(int key) {
      switch (this.state) {
         case 2:
            if (key == 17 || key == 35) {
               // Confirm does nothing while the name is empty.
               if (this.nameField.getText().length() > 0) {
                  lastName = this.nameField.getText();
                  this.game.currentScreen.remove();
                  int row = this.row;
                  int score = this.score;
                  this.highlightRow = -1;

                  // Find the first entry not above the new score, so a tie goes in ahead of the
                  // existing entry. In a row 500, 400, 300, a score of 400 lands at index 1 and
                  // pushes the rest down, and the last entry drops off.
                  for (int col = 0; col < this.columns; ++col) {
                     if (this.scores[row][col] <= score) {
                        this.highlightRow = col;
                        break;
                     }
                  }

                  // When no slot qualifies the table is left as it was, but the record, including
                  // the new lastName, is still rewritten.
                  if (this.highlightRow != -1) {
                     for (int i = this.columns - 1; i > this.highlightRow; --i) {
                        this.scores[row][i] = this.scores[row][i - 1];
                        this.names[row][i] = this.names[row][i - 1];
                     }

                     this.scores[row][this.highlightRow] = score;
                     this.names[row][this.highlightRow] = lastName;
                  }

                  // Record layout is lastName, then for each row and entry an int score and a UTF
                  // name. load reads the same order, so both must change together.
                  try {
                     ByteArrayOutputStream out = new ByteArrayOutputStream();
                     DataOutputStream data;
                     (data = new DataOutputStream(out)).writeUTF(lastName);

                     for (int r = 0; r < this.rows; ++r) {
                        for (int c = 0; c < this.columns; ++c) {
                           data.writeInt(this.scores[r][c]);
                           data.writeUTF(this.names[r][c]);
                        }
                     }

                     data.close();
                     GameCanvas.saveRecord("highscore_agent", out.toByteArray());
                  } catch (Exception e) {
                     e.printStackTrace();
                  }

                  // With no listener, the screen closes and the game advances by itself.
                  if (this.listener != null) {
                     this.listener.onEvent(this, 12071202);
                  } else {
                     this.game.closeScreen();
                     this.game.nextScreen();
                  }
               }
            } else if (key == 15 || key == 42) {
               // Cancel removes the entry screen without touching the table or lastName.
               this.game.currentScreen.remove();
               if (this.listener == null) {
                  this.game.changeState((byte)103);
                  this.game.applyState();
               } else {
                  this.listener.onEvent(this, 12071201);
               }

               return;
            } else {
               // Any other key edits the name, then the done button is shown or hidden to match.
               this.nameField.onTick(key);
               this.updateDoneButton();
            }
      }

   }

   /**
    * Builds a full-screen Group with the prompt, the name field and the done and cancel buttons,
    * and makes it the current screen for entering a name for score in row.
    */
   public final void showEntry(int row, int score) {
      this.row = row;
      this.score = score;
      this.state = 2;
      Group screen;
      (screen = new Group(0, 0, GraphicsUtil.screenWidth, GraphicsUtil.screenHeight)).setBackground(GameCanvas.getStyle());
      this.game.initScreen(screen);
      TextSprite sample = new TextSprite(this.game.getFont(), this.rightStyle, this.blankName, null);
      // Twice the widest name plus rowHeight, the same line width buildHighScores uses.
      int fieldWidth = (sample.getBounds()[2] << 1) + rowHeight;
      PackedAttributes fieldStyle = new PackedAttributes(-1, 1, 34, fieldWidth);
      Sprite prompt = this.game.addLabel(screen, this.game.getText("G_ENTER_NAME"), (short)0, 0, new int[]{GameCanvas.unit, GameCanvas.unit, GameCanvas.unit, GameCanvas.unit * 3});
      if (this.game.variant == 12046) {
         Label.mode = 0;
         Config.active = true;
      }

      this.nameField = new TextInput(this
              , this.game.getFont()
              , fieldStyle,
              GameCanvas.getStyle()
              , 9
              , null);
      this.nameField.setText(lastName);
      this.nameField.setStyle(GameCanvas.getStyle());
      this.nameField.position[0] = GraphicsUtil.screenWidth / 2;
      this.nameField.setBottom(prompt.getBottom() - GameCanvas.unit);
      this.nameField.setMode(2);
      screen.add(this.nameField);
      String doneLabel = this.game.getText("G_DONE");
      if (GameCanvas.showSoftkeyHints) {
         doneLabel = '#' + " " + doneLabel;
      }
      this.doneButton = this.game.addLabel(screen, doneLabel, (short)6021, 0);
      this.doneButton.setBottom(GraphicsUtil.screenHeight);
      this.doneButton.setRight(GraphicsUtil.screenWidth);
      this.doneButton.listener = this;
      this.updateDoneButton();
      String cancelLabel = this.game.getText("G_CANCEL");
      if (GameCanvas.showSoftkeyHints) {
         cancelLabel = '*' + " " + cancelLabel;
      }

      Sprite cancelButton;
      (cancelButton = this.game.addLabel(screen, cancelLabel, (short)6022, 0)).setBottom(GraphicsUtil.screenHeight);
      cancelButton.setLeft(0);
      cancelButton.listener = this;
      // This tag sends the screen to the held-key repeat in canMove.
      screen.timers[2] = 6023;
      screen.listener = this;
      this.game.setScreen(screen);
      this.game.currentScreen = screen;
   }

   /**
    * An empty name hides the done button and removes its listener so it cannot fire.
    */
   private final void updateDoneButton() {
      if (this.nameField.getText().length() == 0) {
         this.doneButton.hide();
         this.doneButton.listener = null;
      } else {
         this.doneButton.show();
         this.doneButton.listener = this;
      }
   }

   /**
    * Unless permitRepeats is set, an equal existing score rules the score out; otherwise any
    * strictly lower entry qualifies it. In a row 500, 400, 300, the score 400 is rejected without
    * repeats and accepted with them, since 300 is lower.
    */
   public final boolean isNewHighScore(int row, int score, boolean permitRepeats) {
      int col;
      if (!permitRepeats) {
         for (col = 0; col < this.columns; ++col) {
            if (this.scores[row][col] == score) {
               return false;
            }
         }
      }

      for (col = 0; col < this.columns; ++col) {
         if (this.scores[row][col] < score) {
            return true;
         }
      }

      return false;
   }

   /**
    * Builds columns+1 lines: a title line, then one line per entry. Each is painted once into an
    * image, wrapped in a sprite below the screen, and moved up by unit/2 per tick toward slideTop,
    * the Slider's lower limit.
    */
   public final Group buildHighScores(int row) {
      this.state = 1;
      Group screen;
      (screen = new Group(0, 0, GraphicsUtil.screenWidth, GraphicsUtil.screenHeight)).setBackground(GameCanvas.getStyle());
      this.game.initScreen(screen);
      int top = GraphicsUtil.screenHeight;
      int slideTop = GameCanvas.unit;
      TextSprite scoreText = new TextSprite(this.font, this.leftStyle, "0000000", null);
      TextSprite nameText = new TextSprite(this.font, this.rightStyle, this.blankName, null);
      int[] bounds = nameText.getBounds();
      int width = (bounds[2] << 1) + rowHeight;
      int height = bounds[3];
      int gap = GameCanvas.unit / 6;

      for (int entry = 0; entry <= this.columns; ++entry) {
         if (entry > 0) {
            // Entries 1..columns show scores[row][entry-1] padded to seven digits.
            scoreText.setText(GraphicsUtil.padNumber(this.scores[row][entry - 1], 7));
            nameText.setText(this.names[row][entry - 1]);
         } else if (this.game.variant == 12046) {
            scoreText.setText(" ");
         } else {
            scoreText.setText(this.game.getText("G_HIGHSCORES"));
         }

         Image image;
         Graphics graphics = (image = GraphicsUtil.createImage(width, height, 0)).getGraphics();
         int[] color = GraphicsUtil.backgroundColor;
         graphics.setColor(color[0], color[1], color[2]);
         graphics.fillRect(0, 0, width, height);
         if (entry > 0) {
            // The score is anchored rowHeight/2 right of centre and the name rowHeight/2 left of
            // it.
            scoreText.paintText(graphics, image.getWidth() / 2 + rowHeight / 2, 0);
            nameText.paintText(graphics, image.getWidth() / 2 - rowHeight / 2, 0);
         } else {
            scoreText.paintText(graphics, image.getWidth() / 2 - scoreText.getBounds()[2] / 2, 0);
         }

         // The fill colour given to applyTransparency is the same background colour painted above.
         Image line = GraphicsUtil.applyTransparency(image, GraphicsUtil.backgroundColor);

         Sprite sprite;
         (sprite = new Sprite(new SpriteAnimation(line))).position[0] = GraphicsUtil.screenWidth / 2;
         sprite.setTop(top);
         if (this.highlightRow >= 0 && entry - 1 == this.highlightRow) {
            sprite.setBlink(6);
            // Cleared after use, so only the first build after an insert blinks.
            this.highlightRow = -1;
         }

         Effect slide;
         (slide = new Slider(sprite, 16)).setProperty(1, slideTop);
         slide.setProperty(4, 9);
         slide.setProperty(10220222, 0);
         slide.setProperty(3, 0 - GameCanvas.unit / 2);
         sprite.setYEffect(slide);
         screen.add(sprite);
         // The title line is followed by four gaps and other lines by one. Start positions also
         // gain unit/3 per line, so lower lines begin farther down and arrive later.
         top += line.getHeight() + (entry == 0 ? gap << 2 : gap);
         slideTop += line.getHeight() + (entry == 0 ? gap << 2 : gap);
         top += GameCanvas.unit / 3;
      }


      return screen;
   }

   /**
    * Reads the layout onTick writes. Any IOException goes up to the constructor, and values
    * already read stay in place.
    */
   private final void load() throws IOException {
      DataInputStream stream;
      lastName = (stream = GameCanvas.openRecord("highscore_agent")).readUTF();

      for (int row = 0; row < this.rows; ++row) {
         for (int col = 0; col < this.columns; ++col) {
            this.scores[row][col] = stream.readInt();
            this.names[row][col] = stream.readUTF();
         }
      }

      stream.close();
   }

   public final void onEvent(Sprite sprite, int event) {
   }

   public final void onDetach(Sprite sprite) {
   }

   /**
    * For the entry screen, while key 1 or 6 is held, the key goes to the name field every eighth
    * frame; releasing resets the count. Always allows the move.
    */
   public final boolean canMove(Sprite sprite) {
      switch (sprite.timers[2]) {
         case 6023:
            if (this.game.isKeyDown(1)) {
               if (++this.keyRepeat == 8) {
                  this.nameField.onTick(1);
                  this.keyRepeat = 0;
               }
            } else if (this.game.isKeyDown(6)) {
               if (++this.keyRepeat == 8) {
                  this.nameField.onTick(6);
                  this.keyRepeat = 0;
               }
            } else {
               this.keyRepeat = 0;
            }
      }

      return true;
   }

   public final boolean canContinue(Sprite sprite) {
      return true;
   }

   public final boolean onBounds(Sprite sprite, int x, int y) {
      return true;
   }

   static {
      defaultName = "nova";
   }
}
