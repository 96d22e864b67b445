<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="demographics" uri="http://www.cyroza.edu/demographics" %>
<!DOCTYPE html>
<html>
<head><title>Demographics</title></head>
<body>
<h1>Departments</h1>
<ul>
<demographics:departmentIterator var="row" sortCriteria="name">
    <demographics:department><li><demographics:departmentName/></li></demographics:department>
</demographics:departmentIterator>
</ul>
<h1>People</h1>
<form method="get">
    <label>Last name <input type="text" name="lastName"/></label>
    <input type="submit" value="Find"/>
</form>
<demographics:personAutocomplete type="radio" var="pid" lastName="${param.lastName}"/>
</body>
</html>
