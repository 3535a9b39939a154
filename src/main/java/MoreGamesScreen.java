/**
 * Menu item whose activation pushes the screen numbered by its actionId onto ScreenStack.
 */
public final class MoreGamesScreen extends MenuItem {
    public MoreGamesScreen(Menu menu, Rect bounds, int[] ids) {
        super(menu, bounds, ids);
    }

    public final void onActivate() {
        ScreenStack.pushScreen(this.actionId);
    }
}
