/*
 * Test entity with public fields and three named queries. highPaid filters on the min parameter,
 * all selects every row, and raise is a bulk update rather than an object read; the provider test
 * expects asking for raise to fail.
 */
package oracle.toplink.dataservices;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;

@Entity
@NamedQueries({
    @NamedQuery(name = "Employee.highPaid", query = "SELECT e FROM Employee e WHERE e.salary > :min"),
    @NamedQuery(name = "Employee.all", query = "SELECT e FROM Employee e"),
    @NamedQuery(name = "Employee.raise", query = "UPDATE Employee e SET e.salary = e.salary + 1")})
public class Employee {
    @Id
    public long id;
    public String name;
    public int salary;

    public Employee() {
    }

    public Employee(long id, String name, int salary) {
        this.id = id;
        this.name = name;
        this.salary = salary;
    }
}
