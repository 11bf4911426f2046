package com.obdelio.guiutil;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

/**
 * This class enables to configure help buttons and, more generally,
 * to show help topics related to various components.
 * 
 * <p>Each component may be associated with one help topic at the most. 
 * Of course, several components may be associated with the same help topic.
 * 
 * <p>When the user picks a component, the help topic associated with
 * that component or with its closest ancestor having one is shown.
 * 
 * @see HintLabel
 */
public final class HelpSystem {
    /**
     * The interface to be implemented by a help system.
     */
    public static interface Service {
        /**
         * Configures a button that shows some help topic when pressed.
         * 
         * <pre>
         * public void configureHelpButton(AbstractButton button, String topicId) {
         *     button.addActionListener(new ActionListener() {
         *             public void actionPerformed(ActionEvent ev) {
         *                 showHelpTopic(topicId);
         *             }
         *         });
         * }
         * </pre>
         * 
         * @param button the button to be configured.
         * 
         * @param topicId the help topic to show when the button is pressed.
         * Cannot be null.
         */
        public void configureHelpButton(AbstractButton button, 
                                        String topicId);        
        
        /**
         * Shows the specified help topic.
         * 
         * @param topicId the help topic to show. Cannot be null.
         * 
         * @return whether the help topic was successfully shown.
         */
        public boolean showHelpTopic(String topicId);
    }
    
    /**
     * Abstract base class that reduces the effort required to implement
     * HelpSystem.Service.    
     */
    public static abstract class ServiceBase                                    
        implements Service {
        
        public void configureHelpButton(AbstractButton button, 
                                        final String topicId) {
            // Each call adds another listener. Configuring one button twice shows the topic twice
            // per press.
            button.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent ev) {
                        showHelpTopic(topicId);
                    }
                });
        }
    }
    
    /**
     * Null until setService is called. setService(null) turns help off again.
     */
    private static Service helpSystemService; // maybe null
    
    /**
     * This class only provides static methods and therefore cannot be 
     * instantiated.
     */
    private HelpSystem() {
    }
    
    /**
     * Sets the help system service.
     * 
     * <p>Until a help system service is set, no help system service
     * exists.
     */
    public static void setService(Service helpSystemService) {
        HelpSystem.helpSystemService = helpSystemService;
    }
    
    /**
     * Gets the help system service.
     * 
     * @return the help system service, or null.
     */
    public static Service getService() {
        return helpSystemService;
    }
    
    /**
     * Client property key, qualified with the class name so it does not clash with other client
     * properties.
     */
    private final static String TOPIC_ID_PROP_NAME = 
        "com.obdelio.guiutil.HelpSystem.topicId";

    /**
     * Associates a component with a help topic.
     * 
     * <p>When the user picks a component, the innermost component under
     * the cursor is found, then its closest ancestor (or itself) associated
     * with a topic id, and the corresponding help topic is shown.
     * 
     * @param component the component.
     * 
     * @param topicId the help topic to show for that component or one of
     * its descendants. Pass null to remove the association. May be null.
     */
    public static void setHelpTopicId(Component component,
                                      String topicId) {
        // Components that are not JComponents cannot hold client properties and are silently
        // ignored. A null topicId removes the property.
        if (component != null && component instanceof JComponent) {
            JComponent jc = (JComponent) component;
            jc.putClientProperty(TOPIC_ID_PROP_NAME, topicId);
        }
    }
    
    /**
     * Shows a help topic.
     * 
     * @param topicId the help topic to show. 
     * 
     * @return whether the help topic was shown. False is returned when the
     * help system is not available, or when the help system service could
     * not show the topic.
     */
    public static boolean showHelpTopic(String topicId) {
        Service service = getService();
        
        // No service means false, with no error.
        return (service == null) ? false : service.showHelpTopic(topicId);
    }    
    
    /**
     * Lets the user click a component in the window containing the
     * specified component and shows the help topic associated with it.
     */
    public static void pickHelpTopic(Component component) {
        // Checked before touching the window, so without a service picking never starts.
        if (getService() == null) {
            return;
        }
        
        RootPaneContainer container = null;
        
        // Climbs to the nearest frame, dialog, internal frame or other root pane container. A
        // component outside any of them does nothing.
        for ( ; component != null; component = component.getParent()) {
            if (component instanceof RootPaneContainer) {
                container = (RootPaneContainer) component;
                break;
            }                
        }
        
        if (container == null) {
            return;
        }
        
        // The picker registers itself as a listener on the glass pane, which keeps it reachable
        // until the click that ends picking.
        new ComponentPicker(container);
    }

    private final static class ComponentPicker 
        implements MouseListener, MouseMotionListener, KeyListener {
        
        public ComponentPicker(RootPaneContainer container) {
            glassPane = container.getGlassPane();

            // A visible glass pane is already in use, possibly by another picker. This picker then
            // neither installs listeners nor changes the cursor.
            if (glassPane.isVisible()) {
                return;
            }

            layeredPane = container.getLayeredPane();

            // Restored when picking ends.
            savedCursor = glassPane.getCursor();
            glassPane.setCursor(Cursor.getPredefinedCursor(
                                    Cursor.HAND_CURSOR));

            glassPane.addKeyListener(this);

            glassPane.addMouseMotionListener(this);
            // With mouse listeners, the visible glass pane takes every mouse event in the window,
            // so the picking click never reaches the component beneath.
            glassPane.addMouseListener(this);

            glassPane.setVisible(true);
        }

        public void mouseClicked(MouseEvent ev) {
            // Any click ends picking, even one over a component without a topic. A press dragged
            // elsewhere before release makes no click, so picking goes on.
            final String helpId = helpTopicIdAt(ev.getX(), ev.getY());
                    
           if (helpId != null) {
                // Deferred so the glass pane is hidden and its listeners are removed before the
                // help topic appears.
                SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            showHelpTopic(helpId);
                        }
                    });
            }

            glassPane.setCursor(savedCursor);
            glassPane.removeKeyListener(this);

            glassPane.removeMouseMotionListener(this);
            glassPane.removeMouseListener(this);

            glassPane.setVisible(false);
        }

        public void mousePressed(MouseEvent ev) {
        }

        public void mouseReleased(MouseEvent ev) {
        }

        public void mouseEntered(MouseEvent ev) {
        }

        public void mouseExited(MouseEvent ev) {
        }

        public void mouseDragged(MouseEvent ev) {
        }

        public void mouseMoved(MouseEvent ev) {
        }        
        
        public void keyTyped(KeyEvent e) {   
        }
        
        public void keyPressed(KeyEvent e) {
        }

        public void keyReleased(KeyEvent e) {
        }
        
        private String helpTopicIdAt(int x, int y) {
            String helpId = null;
            // Searched in the layered pane, not the root pane, so the glass pane itself is never
            // the hit. Both share the root pane's origin, so glass pane coordinates apply
            // unchanged.
            Component c = SwingUtilities.getDeepestComponentAt(
                              layeredPane, x, y);

            // May walk up past the layered pane. Returns null when no ancestor has a topic.
            while (c != null) {
                if (c instanceof JComponent) {
                    helpId = (String) ((JComponent) c).
                        getClientProperty(TOPIC_ID_PROP_NAME);

                    if (helpId != null) {
                        break;
                    }
                }

                c = c.getParent();
            }
            
            return helpId;
        }

        private Component glassPane;
        private JLayeredPane layeredPane;

        private Cursor savedCursor;
    }
    
    /**
     * Configures a button so that when pressed, it shows a help topic.
     * 
     * <p>As follows for example:
     * 
     * <pre>
     * JButton help = ...;
     * HelpSystem.configureHelpButton(help, getHelpTopicId());
     * </pre>
     * 
     * <p>This method must be used only after a help system service has been
     * set (using HelpSystem.setService).
     * 
     * @param button the button to be configured.
     * 
     * @param topicId the help topic to show when the button is pressed.
     * May be null. If topicId is null or if no help system service exists, 
     * the button is simply disabled.
     */
    public static void configureHelpButton(AbstractButton button, 
                                           String topicId) {
        Service service = getService();
        
        // The service is read now, so a button configured before setService stays disabled even
        // after a service is set.
        if (service == null || topicId == null) {
            button.setEnabled(false);
        } else {
            service.configureHelpButton(button, topicId);
        }        
    }    
}
