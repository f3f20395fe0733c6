package unnamed;

/**
 * Action state kept in the settings record: the action mode, and the pending action that a save
 * after a settings change or a reset clears.
 */
public final class ActionHandler {
	public static byte actionMode = 0;
	public static int pendingAction = 0;
}
