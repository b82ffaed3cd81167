package app.koucore;

/** The engine that KouFunction hands out for function 9000. */
public class KouEngine {
}
