/**
 * The code's integrity table. GameScreen reads it as checks[0..7], TileMap as codes[8..13] and
 * SpriteSheet and TabBar as _BB[14..19]; each entry holds the key of the methods that read it.
 */
public final class Guard {

	public static final int[] checks = {
		37535, 59017, 32759, 63202, 39370, 7942, 46650, 58341,
		30312, 42426, 35559, 59678, 30420, 1256,
		34819, 3565, 10834, 41086, 59017, 19381
	};
	public static final int[] codes = checks;
	public static final int[] _BB = checks;
}
