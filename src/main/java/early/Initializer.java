/*
 * Reads symbol listings from standard input in blocks of an empty line, a module header and symbol
 * lines, and builds a dependency graph between modules. Global definitions go into one shared map,
 * and each module's undefined references are resolved against it to get the modules it uses.
 * Modules holding a global-initializer symbol are then put in order by a depth-first walk, so that
 * the modules they use come first. Reading must finish before resolving, because a reference can
 * name a symbol defined in a later block. The result is printed either as a GraphViz digraph or as
 * an ordered initializer table.
 */
package early;

import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;
import java.util.regex.Pattern;

/*
 * read initializer functions from stdin piped from nm output.
 *  sort initializer functions according to dependecy graph 
 *   and print init structure.
 *  also print dependency graph (GraphViz) to stdout.
 * 
 */

class Initializer{
  static String string(String string){
    return "\""+string+"\"";
  }
  class Address implements Comparable<Address>{
    final String name;
    final Module owner;
    Address(final String name,final Module owner){
      this.name=name;
      this.owner=owner;
    }
    public int compareTo(Address a){
      return name.compareTo(a.name);
    }
  }
  class Reference implements Comparable<Reference>{
    final String name;
    final Module owner;
    Reference(final String name,final Module owner){
      this.name=name;
      this.owner=owner;
    }
    public int compareTo(Reference r){
      return name.compareTo(r.name);
    }
  }
  class Module implements Comparable<Module>{
    final String name;
    final Set<Reference> refs=new TreeSet<>();
    final Set<Address> local=new TreeSet<>();
    final Set<Module> use=new TreeSet<>();
    final Set<Reference> undef=new TreeSet<>();
    boolean visited=false;
    boolean onStack=false;
    int gPos=-1;
    int iPos;
    Module(final String full){
      // Cuts at the last dot, so a header "foo.o:" gives "foo"; a header without a dot makes
      // substring throw.
      name=full.substring(0,full.lastIndexOf('.'));
    }
    public int compareTo(Module m){
      return name.compareTo(m.name);
    }
    public String toString(){
      return name;
    }
    /**
     * Each reference found in the shared map adds its owning module as an edge in use; the rest go
     * to undef.
     */
    void graph(){
      for(Reference ref:refs){
        final Address addr=defined.get(ref.name);
        if(addr==null){
          undef.add(ref);
        }
        else{
          use.add(addr.owner);
        }
      }
    }
    /**
     * 'U' marks a reference, lowercase types stay module-local, and any other type is global; a
     * later global of the same name replaces the earlier owner.
     */
    void symbol(final String val,final char type,final String name){
      if(type=='U'){
        refs.add(new Reference(name,this));
      }
      else
      if(Character.isLowerCase(type)){
        local.add(new Address(name,this));
      }
      else{
        defined.put(name,new Address(name,this));
      }
    }
    /**
     * Depth-first walk: a module reached again while still on the stack means a cycle and throws.
     * Example: A uses B and both are initializers, so B gets iPos 0 and A gets 1.
     */
    void sort() throws Exception{
      if(visited) return;
      if(onStack){
        throw new Exception("circular");
      }
      onStack=true;
      for(Module m:use){
        m.sort();
      }
      visited=true;
      // Modules that are not initializers are walked for their edges but get no place in init.
      if(gPos>=0){
        iPos=init.size();
        init.add(this);
      }
    }
    void undefined(){
      for(Reference ref:undef){
        undefined.add(ref.name);
      }
    }
    void showGraph(boolean all){
      // Green nodes are plain modules; red nodes are initializers, labelled with their place in
      // the order.
      if(gPos<0){
        System.out.println(string(name)+" [fillcolor=green]");
      }
      else{
        System.out.println(string(name)+"[fillcolor=red,"
          +"label="+string(name+"("+iPos+")")+"]");
      }
      System.out.print(string(name)+"->{");
      for(Module module:use){
        System.out.print(string(module.name)+";");       
      }
      // With all, the undefined names are added as targets inside the same edge braces.
      if(all) {
        System.out.println();
        for(Reference ref:undef){
          System.out.print(string(ref.name)+";");
        }
      }
      System.out.println("}");
    }
    void global(){
      gPos=global.size();
      global.add(this);
    }
  }
  // all modules
  private Vector<Module> modules=new Vector<>();
  private Set<Module> uniqModule=new TreeSet<>();
  private Map<String,Address> defined=new TreeMap<>();
// global initializers, index as gPos
  private Vector<Module> global=new Vector<>();
// final order of global initializers
  private Vector<Module> init=new Vector<>();
// all undefined symbols
  private Set<String> undefined=new TreeSet<>(); 
  
  private Module module(String full){
    final Module m=new Module(full);
    // A repeated module name returns null, and read then skips that block's symbols.
    if(uniqModule.add(m)){
      modules.add(m);
      return m;
    }
    return null;
  }
  /**
   * Matches names such as _GLOBAL__I_x and _GLOBAL__sub_I_x.
   */
  private static final Pattern GLOBAL=Pattern.compile("_GLOBAL__(sub_)?I_.+");
  private void symbol(Module owner,String col[]) throws Exception{
    // With a split limit of 3, an undefined line with a blank value field still splits into "",
    // "U" and the name, because of its leading whitespace.
    if(col.length!=3){
      throw new Exception("length 3 expected");
    }
    if(GLOBAL.matcher(col[2]).matches()){
      owner.global();
    }
    final char type=col[1].charAt(0);
    owner.symbol(col[0],type,col[2]);
  }
  private void graph(){
    for(Module m:modules) m.graph();
  }
  // states: 0 leading empty line, 1 module header, 2 symbol lines
  private void read() throws Exception{
    LineNumberReader lnr=new LineNumberReader(new InputStreamReader(System.in));
    Module module=null;
    int state=0;
    for(;;){
      final String line=lnr.readLine();
      if(line==null) break;
      switch(state){
        case 0:
        if(line.length()==0){
          state=1;
        }
        else
        {
          throw new Exception("empty line expected");
        }
        break;
        case 1:
        module=module(line);
        state=2;
        break;
        case 2:
        if(line.length()==0){
          state=1;
        }
        else if(module!=null){
          symbol(module,line.split("\\s+",3));
        }
        break;
      }
    }
  }
  private void showUndefined(){
    for(String und:undefined){
      System.out.println(string(und)+"[shape=plaintext]");
    }
  }
  private void showGraph(boolean all){
    System.out.println("digraph module {");
    System.out.println("node[fontname=\"luxisri\",shape=rectangle,"
      +"color=white,style=filled]");
    if(all) showUndefined();
    for(Module m:modules) m.showGraph(all);
    System.out.println("}");
  }
  
  private void initList(){
    for(Module m:init){
      System.out.println("{"+m.gPos+","+string(m.name)+"},");
    }
  }
  
  /**
   * The order matters: graph needs every definition that read collects, and sort needs the edges
   * that graph builds.
   */
  private Initializer() throws Exception{
    read();
    for(Module m:modules) m.graph();
    for(Module m:modules) m.undefined();
    for(Module m:global) m.sort();
  }
  private static void usage(){
    System.err.println("java Initalizer graph [all] |init\n"
    + " all: show undefined symbols\n"
    + "  stdin from nm");
    System.exit(1);
  }
  public static void main(String[] arg) throws Exception{
    switch(arg.length){
      case 1:
      switch(arg[0]){
        case "graph":
        new Initializer().showGraph(false);
        return;
        case "init":
        new Initializer().initList();
        return;
      }
      break;
      case 2:
      if(arg[0].equals("graph")&&arg[1].equals("all")){
        new Initializer().showGraph(true);
        return;
      }
    }
    usage();
  }
}
