// Stand-in for Forge 47's ScreenEvent: a screen is about to open (cancelable) or has its widgets.
package net.minecraftforge.client.event;

import java.util.List;

import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.eventbus.api.Event;

public class ScreenEvent extends Event {
    private final Screen screen;

    public ScreenEvent(Screen screen) {
        this.screen = screen;
    }

    public Screen getScreen() {
        return screen;
    }

    public static class Opening extends ScreenEvent {
        private final Screen newScreen;

        public Opening(Screen currentScreen, Screen newScreen) {
            super(currentScreen);
            this.newScreen = newScreen;
        }

        public Screen getNewScreen() {
            return newScreen;
        }

        @Override
        public boolean isCancelable() {
            return true;
        }
    }

    public static class Init extends ScreenEvent {
        public Init(Screen screen) {
            super(screen);
        }

        public static class Post extends Init {
            public Post(Screen screen) {
                super(screen);
            }

            public List<Object> getListenersList() {
                return List.copyOf(getScreen().children);
            }

            /**
             * Removes only from children, unlike Forge, whose screen also drops the widget from
             * its renderable and narratable lists.
             */
            public void removeListener(Object listener) {
                getScreen().children.remove(listener);
            }
        }
    }
}
