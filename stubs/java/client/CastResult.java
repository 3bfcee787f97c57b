package client;

/** Stand-in for the Cast device controller's result that ResultDispatchTask hands on (a type only). */
public class CastResult {
}
