public final class Spawn {
}
