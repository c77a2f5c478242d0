// Stand-in for the Flutter loader's settings; nothing is configurable here.
package z4;

public class a_2 {
}
