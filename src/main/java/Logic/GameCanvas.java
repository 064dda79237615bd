package Logic;

/** The screens' base: GameUtil's shared state and helpers under the name the screens use. */
public abstract class GameCanvas extends GameUtil {
}
