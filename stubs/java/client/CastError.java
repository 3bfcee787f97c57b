package client;

/** Stand-in for the Cast device controller's error report that ErrorDispatchTask hands on (a type only). */
public class CastError {
}
