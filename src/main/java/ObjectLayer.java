public final class ObjectLayer {
	public void removeAt(int index) {
	}
}
