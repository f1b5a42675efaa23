package mtx.fileConsolidation;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Test helper: drives Swing components on the event thread and answers the modal dialogs that the
 * program opens.
 */
final class SwingHelper
{
    private SwingHelper()
    {
    }

    /** Reads a private field of the program's own classes. */
    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name)
    {
        try
        {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(owner);
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }

    static void onEdt(Runnable action) throws Exception
    {
        SwingUtilities.invokeAndWait(action);
    }

    /** Polls the condition for up to a minute and fails when it never holds. */
    static void until(BooleanSupplier condition) throws Exception
    {
        for (int i = 0; i < 1200 && !condition.getAsBoolean(); i++)
        {
            Thread.sleep(50);
        }
        if (!condition.getAsBoolean())
        {
            throw new AssertionError("condition not reached");
        }
    }

    /** Waits for a showing dialog that holds a component of the given type and returns it. */
    static <T extends Component> T awaitDialog(Class<T> type) throws Exception
    {
        Object[] found = new Object[1];
        until(() ->
        {
            for (Window w : Window.getWindows())
            {
                if (w instanceof JDialog && w.isShowing() && (found[0] = find(w, type)) != null)
                {
                    return true;
                }
            }
            return false;
        });
        return type.cast(found[0]);
    }

    static <T extends Component> T find(Component c, Class<T> type)
    {
        List<T> found = all(c, type);
        return found.isEmpty() ? null : found.get(0);
    }

    /** This component and all below it that are of the given type, in tree order. */
    static <T extends Component> List<T> all(Component c, Class<T> type)
    {
        List<T> found = new ArrayList<>();
        if (type.isInstance(c))
        {
            found.add(type.cast(c));
        }
        if (c instanceof Container)
        {
            for (Component child : ((Container) c).getComponents())
            {
                found.addAll(all(child, type));
            }
        }
        return found;
    }

    /**
     * Answers the showing option dialog with the option at this index (YES_OPTION, NO_OPTION, ...
     * where the dialog has its default buttons) and returns its message.
     */
    static String answer(int choice) throws Exception
    {
        JOptionPane pane = awaitDialog(JOptionPane.class);
        Object[] options = pane.getOptions();
        onEdt(() -> pane.setValue(options == null || options.length == 0 ? Integer.valueOf(choice) : options[choice]));
        return String.valueOf(pane.getMessage());
    }

    /** Closes the showing option dialog with its close box and returns its message. */
    static String dismiss() throws Exception
    {
        JOptionPane pane = awaitDialog(JOptionPane.class);
        Window dialog = SwingUtilities.getWindowAncestor(pane);
        onEdt(() -> dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING)));
        return String.valueOf(pane.getMessage());
    }

    /**
     * Clears the field, then hands each key to its listeners as typed and released, as the keyboard
     * would ('\n' is Enter).
     */
    static void type(JTextField field, String keys) throws Exception
    {
        onEdt(() ->
        {
            field.setText("");
            for (char c : keys.toCharArray())
            {
                KeyEvent typed = new KeyEvent(field, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, c);
                KeyEvent released = new KeyEvent(field, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_UNDEFINED, c);
                for (KeyListener listener : field.getKeyListeners())
                {
                    listener.keyTyped(typed);
                }
                // The field inserts what its listeners leave unconsumed; Enter inserts nothing.
                if (!typed.isConsumed() && c != '\n')
                {
                    field.replaceSelection(String.valueOf(c));
                }
                for (KeyListener listener : field.getKeyListeners())
                {
                    listener.keyReleased(released);
                }
            }
        });
    }
}
