package jalredor.jalredor;

public final class R {
    private R() {
    }
}
