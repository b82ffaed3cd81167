package app.gngcore;

/** The engine that GngFunction hands out for function 9000. */
public class GngEngine {
}
