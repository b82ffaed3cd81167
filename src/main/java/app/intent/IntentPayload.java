package app.intent;

/** An object handed between components through IntentObjectStore (the pay helpers' call context). */
public class IntentPayload {
}
