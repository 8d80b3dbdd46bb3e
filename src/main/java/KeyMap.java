/**
 * Key codes for fire and each direction, checked by GameCanvas.translateKey after its built-in
 * mappings.
 */
public final class KeyMap {
   static final int[] fireKeys = new int[]{-5, -6, 53, 103};
   static final int[] leftKeys = new int[]{-3, 52, 102};
   static final int[] rightKeys = new int[]{-4, 54, 104};
   static final int[] upKeys = new int[]{-1, 50, 116};
   static final int[] downKeys = new int[]{-2, 56, 98};
}
