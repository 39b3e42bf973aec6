/*
 * Rewrites two rendering target classes as they are loaded. In the block class, one face-culling
 * method builds a three-field key object; that allocation is replaced by a call to a generated
 * static method, which asks RenderMemory for a cached key and otherwise builds and remembers a new
 * one. In the weighted model class, each Optional.map(...).orElse(emptyList()) chain in the quad
 * getter is routed through RenderMemory.select. Each rewrite first checks the bytecode against an
 * exact expected shape and returns false on any mismatch. after() reports such a false result to
 * PortGuard.
 */
package com.alrotro.furiamemory.portguard;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LineNumberNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

public final class RenderPatch implements Opcodes {
    /**
     * HELPER is the class whose static lookup, remember and select methods the injected code
     * calls. If a class already has a method named KEY_METHOD, it counts as patched. Both
     * descriptors pass the three constructor arguments as Object, and remember also takes the new
     * key.
     */
    private static final String HELPER="com/alrotro/furiamemory/portguard/RenderMemory",
            KEY_METHOD="furia$renderKey$130",LOOKUP_DESC="(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;",REMEMBER_DESC="(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;)V";
    /**
     * Skips only line-number nodes, so a label or frame between two instructions breaks a pattern
     * match; returns null at the end of the list.
     */
    private static AbstractInsnNode next(AbstractInsnNode n){do n=n.getNext();while(n instanceof LineNumberNode);return n;}
    private static boolean op(AbstractInsnNode n,int o){return n!=null&&n.getOpcode()==o;}
    private static boolean call(AbstractInsnNode n,int o,String c,String m,String d){return n instanceof MethodInsnNode i&&i.getOpcode()==o&&i.owner.equals(c)&&i.name.equals(m)&&i.desc.equals(d);}
    /**
     * The first listed id that p accepts is reported, so list order decides which id appears in
     * the reason.
     */
    public static String conflict(String n,Predicate<String> p){if(!n.equals("RenderKeyMixin")&&!n.equals("RenderSelectionMixin"))return null;for(String r:new String[]{"sodium","embeddium","rubidium","iris","oculus","optifine","canvas","vulkanmod","modernfix","lithium","radium","canary","immediatelyfast","moreculling","cullleaves","cull_less_leaves","enhancedblockentities"})if(p.test(r))return "Rendering overlap: "+r;return null;}
    /**
     * This class's own list wins; ExtraRules is asked only when it finds no overlap.
     */
    public static String combinedConflict(String n,Predicate<String> p){String d=conflict(n,p);return d!=null?d:ExtraRules.conflict(n,p);}
    public static void after(ClassNode b,String n){if(!apply(b,n))PortGuard.runtimeFailure(n,new IllegalStateException("Rendering target did not match verified pattern"));}
    public static boolean special(String n){return n.endsWith(".RenderKeyMixin")||n.endsWith(".RenderSelectionMixin");}
    /**
     * The boolean m picks intermediary or named forms for the key class, state and direction types
     * and the culling method. With named forms the key constructor descriptor is (BlockState,
     * BlockState, Direction)V. The key class must pass immutable() first, so a remembered instance
     * cannot change after it is handed out again. Any exception or LinkageError, including one
     * from read(), yields false.
     */
    public static boolean apply(ClassNode b,String n){if(!special(n))return true;try{if(n.endsWith(".RenderKeyMixin")){boolean m=b.name.equals("net/minecraft/class_2248");if(!m&&!b.name.equals("net/minecraft/world/level/block/Block"))return false;String p=b.name+(m?"$class_2249":"$BlockStatePairKey"),s=m?"net/minecraft/class_2680":"net/minecraft/world/level/block/state/BlockState",d="(L"+s+";L"+s+";L"+(m?"net/minecraft/class_2350":"net/minecraft/core/Direction")+";)V";if(!immutable(read(p),d))return false;return patchKey(b,m?"method_9607":"shouldRenderFace",p,d);}if(!Set.of("net/minecraft/class_1097","net/minecraft/client/resources/model/WeightedBakedModel").contains(b.name))return false;return patchSelection(b);}catch(Exception|LinkageError e){return false;}}
    /**
     * Reaches the Mixin bytecode provider by reflection, so there is no compile-time dependency on
     * it. It tries getClassNode(name, false) and falls back to the one-argument form when that
     * overload is absent.
     */
    private static ClassNode read(String n)throws Exception{Object s=Class.forName("org.spongepowered.asm.service.MixinService").getMethod("getService").invoke(null),p=Class.forName("org.spongepowered.asm.service.IMixinService").getMethod("getBytecodeProvider").invoke(s);Class<?> c=Class.forName("org.spongepowered.asm.service.IClassBytecodeProvider");try{return(ClassNode)c.getMethod("getClassNode",String.class,boolean.class).invoke(p,n.replace('/','.'),false);}catch(NoSuchMethodException e){return(ClassNode)c.getMethod("getClassNode",String.class).invoke(p,n.replace('/','.'));}}
    /**
     * Real instructions exclude pseudo-nodes such as labels and line numbers, whose opcode is -1.
     * Exactly 12 are expected: 2 for the super call, 3 groups of ALOAD 0 / ALOAD i+1 / PUTFIELD,
     * then RETURN. Each PUTFIELD must match argument i's type and remove a distinct field from f,
     * so each of the three final fields is assigned exactly once.
     */
    public static boolean immutable(ClassNode b,String d){if(b==null||(b.access&ACC_FINAL)==0||!"java/lang/Object".equals(b.superName))return false;Set<String> f=new HashSet<>();for(FieldNode x:b.fields){if((x.access&ACC_STATIC)!=0)continue;if((x.access&ACC_FINAL)==0)return false;f.add(x.name+x.desc);}if(f.size()!=3)return false;MethodNode c=null;for(MethodNode m:b.methods)if(m.name.equals("<init>")&&m.desc.equals(d))c=m;if(c==null)return false;List<AbstractInsnNode> z=new ArrayList<>();for(AbstractInsnNode n:c.instructions.toArray())if(n.getOpcode()>=0)z.add(n);if(z.size()!=12||!op(z.get(0),ALOAD)||!call(z.get(1),INVOKESPECIAL,"java/lang/Object","<init>","()V")||!op(z.get(11),RETURN))return false;Type[]t=Type.getArgumentTypes(d);for(int i=0;i<3;i++){int s=2+i*3;if(!(z.get(s)instanceof VarInsnNode a)||a.getOpcode()!=ALOAD||a.var!=0||!(z.get(s+1)instanceof VarInsnNode l)||l.getOpcode()!=ALOAD||l.var!=i+1||!(z.get(s+2)instanceof FieldInsnNode p)||p.getOpcode()!=PUTFIELD||!p.owner.equals(b.name)||!p.desc.equals(t[i].getDescriptor())||!f.remove(p.name+p.desc))return false;}return f.isEmpty();}
    /**
     * A second match, or a NEW of t not followed by the full DUP/ALOAD×3/INVOKESPECIAL shape,
     * aborts, so exactly one site is rewritten. The generated descriptor swaps the trailing V for
     * the key type, e.g. (S;S;D;)V becomes (S;S;D;)Lt;. Deleting NEW and DUP and replacing the
     * constructor call leaves the three loaded arguments as the static call's parameters, and the
     * returned key sits where the new object was. Slot 3 holds the lookup result, so the miss
     * frame declares it as Object. maxStack 5 covers NEW, DUP and three arguments.
     */
    public static boolean patchKey(ClassNode b,String m,String t,String c){if(b.methods.stream().anyMatch(x->x.name.equals(KEY_METHOD)))return false;MethodNode md=null;AbstractInsnNode nw=null,dp=null,iv=null;for(MethodNode y:b.methods){if(!y.name.equals(m)||!y.desc.endsWith(")Z")||(y.access&ACC_STATIC)==0)continue;for(AbstractInsnNode n:y.instructions.toArray()){if(!(n instanceof TypeInsnNode x)||x.getOpcode()!=NEW||!x.desc.equals(t))continue;AbstractInsnNode a=next(n),b0=a==null?null:next(a),p=b0==null?null:next(b0),q=p==null?null:next(p),z=q==null?null:next(q);if(!op(a,DUP)||!op(b0,ALOAD)||!op(p,ALOAD)||!op(q,ALOAD)||!call(z,INVOKESPECIAL,t,"<init>",c)||nw!=null)return false;md=y;nw=n;dp=a;iv=z;}}if(nw==null)return false;String d=c.substring(0,c.length()-1)+"L"+t+";";MethodNode g=new MethodNode(ACC_PRIVATE|ACC_STATIC|ACC_SYNTHETIC,KEY_METHOD,d,null,null);InsnList l=g.instructions;LabelNode miss=new LabelNode();for(int i=0;i<3;i++)l.add(new VarInsnNode(ALOAD,i));l.add(new MethodInsnNode(INVOKESTATIC,HELPER,"lookup",LOOKUP_DESC,false));l.add(new VarInsnNode(ASTORE,3));l.add(new VarInsnNode(ALOAD,3));l.add(new JumpInsnNode(IFNULL,miss));l.add(new VarInsnNode(ALOAD,3));l.add(new TypeInsnNode(CHECKCAST,t));l.add(new InsnNode(ARETURN));l.add(miss);l.add(new FrameNode(F_FULL,4,new Object[]{Type.getArgumentTypes(c)[0].getInternalName(),Type.getArgumentTypes(c)[1].getInternalName(),Type.getArgumentTypes(c)[2].getInternalName(),"java/lang/Object"},0,null));l.add(new TypeInsnNode(NEW,t));l.add(new InsnNode(DUP));for(int i=0;i<3;i++)l.add(new VarInsnNode(ALOAD,i));l.add(new MethodInsnNode(INVOKESPECIAL,t,"<init>",c,false));l.add(new VarInsnNode(ASTORE,3));for(int i=0;i<4;i++)l.add(new VarInsnNode(ALOAD,i));l.add(new MethodInsnNode(INVOKESTATIC,HELPER,"remember",REMEMBER_DESC,false));l.add(new VarInsnNode(ALOAD,3));l.add(new InsnNode(ARETURN));g.maxLocals=4;g.maxStack=5;md.instructions.remove(nw);md.instructions.remove(dp);md.instructions.set(iv,new MethodInsnNode(INVOKESTATIC,b.name,KEY_METHOD,d,false));b.methods.add(g);return true;}
    /**
     * Removing map leaves Optional, Function and the empty list on the stack for select. Because
     * the Function now stays while emptyList is pushed, maxStack grows by one. Returns true only
     * if at least one site was rewritten.
     */
    public static boolean patchSelection(ClassNode b){int n=0;for(MethodNode m:b.methods)if((m.name.equals("getQuads")||m.name.equals("method_4707"))&&m.desc.endsWith(")Ljava/util/List;"))for(AbstractInsnNode i:m.instructions.toArray())if(call(i,INVOKEVIRTUAL,"java/util/Optional","map","(Ljava/util/function/Function;)Ljava/util/Optional;")){AbstractInsnNode e=next(i),r=e==null?null:next(e);if(call(e,INVOKESTATIC,"java/util/Collections","emptyList","()Ljava/util/List;")&&call(r,INVOKEVIRTUAL,"java/util/Optional","orElse","(Ljava/lang/Object;)Ljava/lang/Object;")){m.instructions.remove(i);m.instructions.set(r,new MethodInsnNode(INVOKESTATIC,HELPER,"select","(Ljava/util/Optional;Ljava/util/function/Function;Ljava/lang/Object;)Ljava/lang/Object;",false));m.maxStack=Math.max(m.maxStack+1,3);n++;}}return n>0;}
}
