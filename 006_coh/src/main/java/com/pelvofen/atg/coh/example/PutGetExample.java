/*
 * Interactive console client for a single Coherence named cache of Employee2POF values. At startup
 * it optionally puts one employee built from the command-line arguments and prints the entries for
 * two ids. main then loops on parseCommand, which reads stdin lines, runs list, delete and
 * invalidate commands itself, and returns the first line that names an employee. main puts each
 * returned employee and raises emp_id, which later commands use as their default id. An empty
 * line, "quit" or end of input returns null and ends the program.
 */
package com.pelvofen.atg.coh.example;

import com.pelvofen.atg.coh.example.model.Employee2POF;
import com.pelvofen.atg.coh.util.Invalidator;
import com.tangosol.net.CacheFactory;
import com.tangosol.net.NamedCache;
import com.tangosol.util.filter.EqualsFilter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Console client that reads and writes Employee2POF objects in one named cache. Lines read from stdin
 * add or update employees, or list, delete or invalidate them by id.
 */
public class PutGetExample {

   /**
    * Highest id put so far in this run, or the id given as third argument; it is the default for
    * list, del and invalid when no number is typed.
    */
   private static int emp_id = 1;
   /**
    * Used only in the startup print, as emp_id + 1.
    */
   private static int next_emp_id = 2;

   /**
    * One reader for all calls of parseCommand: a new reader per call would lose the lines the
    * previous one had already buffered (piped input).
    */
   private static BufferedReader stdin;

   private final static NamedCache employeeCache;
   private final static String cacheName = System.getProperty("cacheName", "Employee2");

   static {
      // Runs at class load, before main, so any use of this class connects to the cache named by
      // the cacheName system property.
      employeeCache = CacheFactory.getCache(cacheName);
      System.out.println("** Cache is: " + employeeCache);
   }

   public static void main(String[] args) {

      String firstName = (args.length > 0) ? args[0] : "John";
      String lastName = (args.length > 1) ? args[1] : "Doe";
      // A third argument sets the starting id: args "Ann Lee 10" put id 10 and make next_emp_id
      // 11.
      if (args.length > 2) {
         emp_id = Integer.parseInt(args[2]);
         next_emp_id = emp_id + 1;
      }
      // Without arguments nothing is put, and the two gets below only show what the cache already
      // holds for ids 1 and 2.
      if (args.length > 0) {
         Employee2POF employee = new Employee2POF();
         employee.setFirstName(firstName);
         employee.setLastName(lastName);
         employee.setId(emp_id);
         employeeCache.put(emp_id, employee);
      }
      System.out.println("Object from cache: id=" + emp_id + " => " + employeeCache.get(emp_id));
      System.out.println("Next Object from cache: id=" + next_emp_id + " => " + employeeCache.get(next_emp_id));
      Employee2POF e;
      while ((e = parseCommand()) != null) {
         System.out.println("putting object into cache: " + e);
         employeeCache.put(e.getId(), e);
         // Math.max keeps emp_id at the largest id seen, so updating an older employee does not
         // lower the default.
         emp_id = Math.max(emp_id, e.getId());
         System.out.println("** Put Employee in cache (current_max_id=" + emp_id + ")  =>  " + e);
      }
   }

   public static void invalidate(int id) {
      Object tmp = employeeCache.get(id);
      System.out.println("** Attempt to Invalidate Employee from cache, id: " + id + " => " + tmp);
      // EqualsFilter calls getId() on each cached value and passes only the matching entries to
      // the Invalidator, instead of addressing the key directly.
      employeeCache.invokeAll(new EqualsFilter("getId", id), new Invalidator());
      
      System.out.println("**  Removed from cache (only), old value: " + id);
   }

   public static void deleteFromCache(int id) {
      Object tmp = employeeCache.get(id);
      System.out.println("** Remove Employee from cache, id: " + id + " => " + tmp);
      // remove returns the previous value, or null when the key was absent.
      Object old = employeeCache.remove(id);
      System.out.println("**  Removed from cache (and backing store), old value: " + old);
   }

   public static int getNumber(String line, int defaultNum) {
      // The pattern allows only lowercase letters and spaces before the trailing digits, and then
      // every non-digit is stripped. So "del 12" gives 12, "list" alone gives defaultNum, and
      // "list 1 2" fails the match and also gives defaultNum.
      int num = line.matches("[a-z ]*\\d+") ? Integer.parseInt(line.replaceAll("\\D", "")) : defaultNum;
      return num;
   }

   public static Employee2POF getEmployee(String line, int defaultId) {
      Employee2POF emp = null;
      // Splits on runs of spaces, so "Jane  Smith 7" yields {Jane, Smith, 7}. With one or two
      // words the id falls back to 1.
      String[] parts = line.split("  *");

      String firstName = (parts.length > 0) ? parts[0] : "John";
      String lastName = (parts.length > 1) ? parts[1] : "Doe";
      int id = (parts.length > 2) ? Integer.parseInt(parts[2]) : 1;
      System.out.print("    => [INPUT] '" + line + "' => { ");
      for (String s : parts) {
         System.out.print("'" + s + "' ");
      }
      System.out.println("}");
      // An id of zero or below skips the lookup and returns null, which parseCommand passes back
      // and main takes as the end of input.
      if (id > 0) {
         // An employee already cached under this id is reused, so only its names change. Otherwise
         // a new employee with this id is built.
         emp = (Employee2POF) employeeCache.get(id);
         System.out.println("** Get Employee from cache, id: " + id + " => " + emp);
         if (emp == null) {
            System.out.println("creating new employee... id=" + id);
            emp = new Employee2POF();
            emp.setId(id);
         }
         emp.setFirstName(firstName);
         emp.setLastName(lastName);
      }
      return emp;
   }

   public static Object getObject(String line, int defaultId) {
      Object emp = null;
      String[] parts = line.split("  *");

      String firstName = (parts.length > 0) ? parts[0] : "John";
      String lastName = (parts.length > 1) ? parts[1] : "Doe";
      int id = (parts.length > 2) ? Integer.parseInt(parts[2]) : 1;
      System.out.print("    => [INPUT] '" + line + "' => { ");
      for (String s : parts) {
         System.out.print("'" + s + "' ");
      }
      System.out.println("}");
      if (id > 0) {
         emp = employeeCache.get(id);
         System.out.println("** Get Employee from cache, id: " + id + " => " + emp);
         if (emp == null) {
            emp = new Employee2POF();
            ((Employee2POF) emp).setId(id);
         }
         ((Employee2POF) emp).setFirstName(firstName);
         ((Employee2POF) emp).setLastName(lastName);
      }
      return emp;
   }

   public static void listEmployee(String line, int max) {
      System.out.println("** ===============================");
      System.out.println("** Listing employees from 1 to " + max + " (current max id=" + emp_id + ")");
      // Ids are fetched one at a time from 1 to max. Absent ids print null, and a max below 1
      // prints only the two separator lines.
      for (int i = 1; i <= max; i++) {
         Employee2POF tmp = (Employee2POF) employeeCache.get(i);
         System.out.println("** Get Employee, id: " + i + " of " + max + " => + " + tmp);
      }
      System.out.println("** ===============================");
   }

   public static Employee2POF parseCommand() {
      final String prompt = "** Enter employee to add/update (firstname lastname [id]), 'list [n]', 'del(ete) [id]', 'invalid(ate) [id]', 'quit' =>  ";
      Employee2POF emp = null;
      BufferedReader br = null;
      try {
         if (stdin == null) stdin = new BufferedReader(new InputStreamReader(System.in));
         br = stdin;
         String line = null;
         System.out.print(prompt);
         // Each list, invalid or del line is handled here and the prompt is printed again. The
         // loop exits only on an employee line, an empty line, "quit" or end of input.
         while ((line = br.readLine()) != null) {
            if ((line == null) || (line.length() == 0) || line.equals("quit")) {
               break;
            }
            if (line.startsWith("list")) {
               listEmployee(line, getNumber(line, emp_id));
               System.out.print(prompt);
            } else if (line.startsWith("invalid")) {
                invalidate(getNumber(line, emp_id));
                System.out.print(prompt);
             } else if (line.startsWith("del")) {
               deleteFromCache(getNumber(line, emp_id));
               System.out.print(prompt);
            } else {
               // Any line not starting with list, invalid or del is parsed as firstname lastname
               // [id].
               emp = getEmployee(line, emp_id);
               break;
            }
         }
      } catch (IOException e) {
         // A read error is printed and emp is still null, so main's loop ends.
         System.out.println("exception: " + e.getMessage());
      }
      return emp;
   }

}
