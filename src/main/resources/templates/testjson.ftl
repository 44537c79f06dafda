{
    "StartDate": "${StartDate}",
    "EndDate": "${EndDate}"
}
