package cast.internal;

/** Stand-in for the application status CastConnectionApi.getStatus returns (a type only). */
public class SessionStatus {
}
