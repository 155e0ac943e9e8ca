public final class AnimationLoader {
	public static Object load(int id) {
		return null;
	}

	public static Object load(int id, boolean flag) {
		return null;
	}

	public static Object loadData(int id) {
		return null;
	}
}
