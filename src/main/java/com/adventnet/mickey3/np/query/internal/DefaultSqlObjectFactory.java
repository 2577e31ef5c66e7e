/*
 * Turns a DML SQL string into a typed SqlObject by parsing it with the SwisSQL parser and
 * dispatching on the parsed statement's class to one of four protected create hooks, which
 * subclasses may override. Write statements (any type other than SELECT) are then rejected if they
 * name a table from a fixed set of metadata tables. A single shared instance is exposed through
 * inst(). The metaTables set is filled once in a static initializer and is only read after that.
 */
package com.adventnet.mickey3.np.query.internal;

import com.adventnet.mickey3.np.meta.Meta;
import com.adventnet.mickey3.np.meta.NMetaException;
import com.adventnet.mickey3.np.query.SqlObjectFactory;
import com.adventnet.mickey3.np.query.dml.SqlObject;
import com.adventnet.mickey3.np.query.dml.internal.DeleteSqlObject;
import com.adventnet.mickey3.np.query.dml.internal.InsertSqlObject;
import com.adventnet.mickey3.np.query.dml.internal.SelectSqlObject;
import com.adventnet.mickey3.np.query.dml.internal.UpdateSqlObject;
import com.adventnet.swissqlapi.SwisSQLAPI;
import com.adventnet.swissqlapi.sql.exception.ConvertException;
import com.adventnet.swissqlapi.sql.parser.ParseException;
import com.adventnet.swissqlapi.sql.statement.SwisSQLStatement;
import com.adventnet.swissqlapi.sql.statement.delete.DeleteQueryStatement;
import com.adventnet.swissqlapi.sql.statement.insert.InsertQueryStatement;
import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;
import com.adventnet.swissqlapi.sql.statement.update.UpdateQueryStatement;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class DefaultSqlObjectFactory implements SqlObjectFactory 
{
    /**
     * Created eagerly when the class loads; inst() hands out this same instance on every call.
     */
    private static final SqlObjectFactory singleton = new DefaultSqlObjectFactory();
    
    public static SqlObjectFactory inst()
    {
        return singleton;
    }
    
    @Override
    public SqlObject createSqlObject(String sql, Meta meta) throws NMetaException
    {
        SqlObject       sqlObj  = null;
        SwisSQLStatement       stmt    = null;
        
        //step-1
        try {
                // Parse and conversion failures are both wrapped in NMetaException with the SQL in
                // the message, so callers handle one checked exception type.
                stmt = new SwisSQLAPI(sql).parse();
            }
        catch(ParseException exp)
            {
                throw new NMetaException("Problem while parsing the SQL {" +sql + "}", exp);
            }
        catch(ConvertException exp)
            {
                throw new NMetaException("Problem while parsing the SQL {" +sql + "}", exp);
            }
        
        //step-2
        if(stmt instanceof SelectQueryStatement)
        {
            sqlObj = createSelectSqlObj(sql, (SelectQueryStatement)stmt, meta);            
        }
        else if(stmt instanceof InsertQueryStatement)
        {
            sqlObj = createInsertSqlObj(sql, (InsertQueryStatement)stmt, meta);
        }
        else if(stmt instanceof DeleteQueryStatement)
        {
            sqlObj = createDeleteSqlObj(sql, (DeleteQueryStatement)stmt, meta);
        }
        else if(stmt instanceof UpdateQueryStatement)
        {
            sqlObj = createUpdateSqlObj(sql, (UpdateQueryStatement)stmt, meta);
        }
        else
            throw new NMetaException("It seems this SQL {"+sql+"} is not a valid DML statement");
        
        //step-3
        if(sqlObj.type() != SqlObject.TYPE.SELECT)
            metaTablesCheck(sqlObj.tableNames(), sql);
        
        return sqlObj;
        
    }
    
    //Methods for construction of SQLObj at the sub-classes, for maximum flexibility
    protected SqlObject createSelectSqlObj(String sql, SelectQueryStatement sqs, Meta meta) throws NMetaException
    {
        // Select and Insert objects receive only the table store, while Update and Delete objects
        // receive the whole Meta.
        return new SelectSqlObject(sql, sqs, meta.tableStore());
    }
    protected SqlObject createInsertSqlObj(String sql, InsertQueryStatement iqs, Meta meta) throws NMetaException
    {
        return new InsertSqlObject(sql, iqs, meta.tableStore());
    }
    protected SqlObject createUpdateSqlObj(String sql,  UpdateQueryStatement uqs, Meta meta) throws NMetaException
    {
        return new UpdateSqlObject(sql, uqs, meta);
    }
    protected SqlObject createDeleteSqlObj(String sql, DeleteQueryStatement dqs, Meta meta) throws NMetaException
    {
        return new DeleteSqlObject(sql, dqs, meta);
    }
    
    //<internal>
    private static Set<String> metaTables;    
    static {
        metaTables = new HashSet<>();
        
        //Logging Config Tables
    	metaTables.add("SeqGenState");
    	metaTables.add("SB_Applications");
    	
    	//CommonMetaTables
    	metaTables.add("TableDetails");
    	metaTables.add("ColumnDetails");
    	metaTables.add("RangeValues");
    	metaTables.add("AllowedValues");
    	metaTables.add("AllowedPattern");
    	
    	//ConstraintMetaTables
    	metaTables.add("ConstraintDefinition");
    	metaTables.add("UniqueKeyDefinition");
    	metaTables.add("PKDefinition");
    	metaTables.add("FKDefinition");
    	metaTables.add("FKColumnDefinition");
    	metaTables.add("IndexDefinition");        
    }
    /**
     * Throws on the first listed table found in metaTables, using an exact string match that
     * includes case; an empty collection passes.
     */
    private static void metaTablesCheck(Collection<String> tableNames, String sql) throws NMetaException
    {
        for(String tableName : tableNames)
        {
            if(metaTables.contains(tableName))
                throw new NMetaException("The SQL {"+sql+"} not supported as it is manipulating "+
                                         "the meta-data table ["+tableName+"]"); 
        }
    }     
    //</internal>    
    
}
