// Stand-in for the outside Metafy library (can't be had here): marks a DTO for which
// MetafyProcessor writes an M<Dto> class of property paths.
package br.ufsc.bridge.metafy;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface Metafy {
}
