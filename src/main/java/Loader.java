public final class Loader {
	public Loader() {
	}
}
