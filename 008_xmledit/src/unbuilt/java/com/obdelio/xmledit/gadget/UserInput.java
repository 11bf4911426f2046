/*
 * Stores one user gesture as a shared value object: a mouse action with button, modifiers and
 * click count, a key code with modifiers, or a typed character. Each static get fills a single
 * shared probe with the requested fields and looks it up in a static table. A new instance is
 * created and stored only when no equal one exists, so equal requests return the same instance.
 * Fields that do not apply to a kind are set to fixed sentinel values, and toString builds a
 * readable name from the modifiers, the kind of mouse action and the button number.
 */
package com.obdelio.xmledit.gadget;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Hashtable;

public final class UserInput
{
   /**
    * The event id stored for key code and character inputs; toString uses it to tell them apart
    * from mouse inputs.
    */
   public static final int NOT_A_MOUSE_EVENT = 508; // see MouseEvent

   private int mouseButton;

   private char keyChar;
   private int keyCode;
   private int modifiers;

   private int mouseEventId;
   private int mouseClickCount;

   /**
    * Maps each shared instance to itself; it gains an entry for every distinct gesture requested,
    * and nothing here ever removes one.
    */
   private static Hashtable userInputs = new Hashtable();
   /**
    * A single object overwritten by every get, so a lookup allocates only when a new entry is
    * needed.
    */
   private static UserInput probe = new UserInput();

   private static final int BUTTONS_MASK =
      MouseEvent.BUTTON1_MASK |
      MouseEvent.BUTTON2_MASK |
      MouseEvent.BUTTON3_MASK;

   private static final int MODIFIERS_MASK = // including Alt-Gr
      MouseEvent.SHIFT_MASK |
      MouseEvent.CTRL_MASK |
      MouseEvent.META_MASK |
      MouseEvent.ALT_MASK |
      MouseEvent.ALT_GRAPH_MASK;

   /**
    * A click event gets a count of 1 and any other event id gets 0; for example, MOUSE_CLICKED
    * gets 1 and MOUSE_PRESSED gets 0.
    */
   public static UserInput get(int mouseButton, int modifiers, int mouseEventId)
   {
      // presume single click
      return get(mouseButton, modifiers, mouseEventId,
		 (mouseEventId == MouseEvent.MOUSE_CLICKED) ? 1 : 0);
   }

   public static UserInput get(int mouseButton, int modifiers,
                               int mouseEventId, int mouseClickCount)
   {
      // The probe is initialized exactly as a new instance would be, so the lookup compares masked
      // values rather than the raw arguments.
      probe.init(mouseButton, modifiers, mouseEventId, mouseClickCount);
      UserInput input = (UserInput) userInputs.get(probe);

      if (input == null) {
         input = new UserInput(mouseButton, modifiers,
			       mouseEventId, mouseClickCount);
         userInputs.put(input, input);
      }

      return input;
   }

   private UserInput(int mouseButton, int modifiers,
                     int mouseEventId, int mouseClickCount)
   {
      init(mouseButton, modifiers, mouseEventId, mouseClickCount);
   }

   private void init(int mouseButton, int modifiers,
		     int mouseEventId, int mouseClickCount)
   {
      // Bits outside the three button masks are dropped, and so are modifier bits outside
      // MODIFIERS_MASK, so extra event flags do not produce separate entries.
      this.mouseButton = (mouseButton & BUTTONS_MASK);

      this.modifiers = (modifiers & MODIFIERS_MASK);

      this.mouseEventId = mouseEventId;
      this.mouseClickCount = mouseClickCount;

      // The key fields are reset because the probe may still hold them from an earlier key lookup.
      this.keyChar = KeyEvent.CHAR_UNDEFINED;
      this.keyCode = 0;
   }

   public static UserInput get(int keyCode, int modifiers)
   {
      probe.init(keyCode, modifiers);
      UserInput input = (UserInput) userInputs.get(probe);

      if (input == null) {
         input = new UserInput(keyCode, modifiers);
         userInputs.put(input, input);
      }

      return input;
   }

   private UserInput(int keyCode, int modifiers)
   {
      init(keyCode, modifiers);
   }

   private void init(int keyCode, int modifiers)
   {
      this.keyCode = keyCode;

      this.modifiers = (modifiers & MODIFIERS_MASK);

      this.keyChar = KeyEvent.CHAR_UNDEFINED;
      // These mouse sentinels keep a key input from matching any mouse input, since a mouse button
      // can never be negative after masking.
      this.mouseButton = -1;
      this.mouseEventId = NOT_A_MOUSE_EVENT;
      this.mouseClickCount = -1;
   }

   public static UserInput get(char keyChar)
   {
      probe.init(keyChar);
      UserInput input = (UserInput) userInputs.get(probe);

      if (input == null) {
         input = new UserInput(keyChar);
         userInputs.put(input, input);
      }

      return input;
   }

   private UserInput(char keyChar)
   {
      init(keyChar);
   }

   private void init(char keyChar)
   {
      this.keyChar = keyChar;

      this.keyCode = 0;
      // Typed characters ignore modifiers, so the same char always returns the same instance.
      this.modifiers = 0;
      this.mouseButton = -1;
      this.mouseEventId = NOT_A_MOUSE_EVENT;
      this.mouseClickCount = -1;
   }

   private UserInput()
   {
   }

   public int getMouseButton()
   {
      return mouseButton;
   }

   public int getModifiers()
   {
      return modifiers;
   }

   public int getMouseEventId()
   {
      return mouseEventId;
   }

   public int getMouseClickCount()
   {
      return mouseClickCount;
   }

   public char getKeyChar()
   {
      return keyChar;
   }

   public int getKeyCode()
   {
      return keyCode;
   }

   public int hashCode()
   {
      // XORs all the fields, so equal inputs always hash alike, as the table lookup requires.
      return (mouseButton ^ keyChar ^ keyCode ^ modifiers ^
	      mouseEventId ^ mouseClickCount);
   }

   public boolean equals(Object other)
   {
      if (other != null && other instanceof UserInput) {
         UserInput aux = (UserInput) other;

	 return (mouseButton == aux.mouseButton &&
                 keyChar == aux.keyChar &&
		 keyCode == aux.keyCode &&
		 modifiers == aux.modifiers &&
		 mouseEventId == aux.mouseEventId &&
		 mouseClickCount == aux.mouseClickCount);
      }

      return false;
   }

   public String toString()
   {
      StringBuffer tmp = new StringBuffer();
      toString(tmp);
      return tmp.toString();
   }

   public void toString(StringBuffer sb)
   {
      if (modifiers != 0) {
         sb.append(KeyEvent.getKeyModifiersText(modifiers));
         sb.append('-');
      }

      // For example, a double click of button 1 with modifiers gives the modifier text, then "-",
      // then "Double-Click-1"; five clicks give "5-Click-".
      if (mouseEventId != NOT_A_MOUSE_EVENT) {
         switch (mouseEventId) {
         case MouseEvent.MOUSE_CLICKED:
            switch (mouseClickCount) {
            case 1:
               sb.append("Click-");
               break;
            case 2:
               sb.append("Double-Click-");
               break;
            case 3:
               sb.append("Triple-Click-");
               break;
            case 4:
               sb.append("Quadruple-Click-");
               break;
            default:
               sb.append(mouseClickCount);
               sb.append("-Click-");
               break;
            }
            break;

         case MouseEvent.MOUSE_PRESSED:
            sb.append("Press-");
            break;

         case MouseEvent.MOUSE_RELEASED:
            sb.append("Release-");
            break;

         case MouseEvent.MOUSE_DRAGGED:
            sb.append("Drag-");
            break;

         default:
            // Nothing to do.
         }

         // The number comes from comparing the masked button with each single mask, so a
         // combination of buttons prints no number.
         switch (mouseButton) {
         case MouseEvent.BUTTON1_MASK:
            sb.append(1);
            break;
         case MouseEvent.BUTTON2_MASK:
            sb.append(2);
            break;
         case MouseEvent.BUTTON3_MASK:
            sb.append(3);
            break;
         default:
            // Nothing to do.
         }
      } else {
         // A key input prints its character when one was given, and otherwise the text that
         // KeyEvent supplies for the key code.
         if (keyChar != KeyEvent.CHAR_UNDEFINED) {
            sb.append(keyChar);
         } else {
            sb.append(KeyEvent.getKeyText(keyCode));
         }
      }
   }
}
